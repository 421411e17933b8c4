/*
 * An empty class that declares no fields, constructors or methods.
 */
package com.remote.sky.models

class ConnectionOption
