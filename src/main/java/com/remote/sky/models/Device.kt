package com.remote.sky.models

/**
 * The kind of box the app is talking to.
 */
class Device(val deviceType: DeviceType?)
