package app.sky.adapter

class SocketReader(private val runner: SocketRunner) {

    /**
     * Reads all available bytes from a connected socket, waiting up to 5 seconds for data
     * @return buffer of data received from the server or null on timeout
     */
    fun read(): ByteArray? {
        val start = System.currentTimeMillis()

        // Polls without sleeping until bytes arrive or more than 5000 ms pass.
        while (runner.input!!.available() == 0) {
            val currentTime = System.currentTimeMillis()
            if (currentTime - start > 5000) {
                // timeout
                return null
            }
        }
        // Sized to the bytes available at this moment, so one reply may need several reads.
        return ByteArray(runner.input!!.available()).also { runner.input!!.read(it, 0, it.size) }
    }
}
