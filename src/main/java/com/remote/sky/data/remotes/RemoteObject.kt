package com.remote.sky.data.remotes

/**
 * The remote shown on the main screen.
 */
class RemoteObject
