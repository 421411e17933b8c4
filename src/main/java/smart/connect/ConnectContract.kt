/*
 * Empty marker interface that both SmartAdapter and SkyAdapter implement.
 */
package smart.connect

interface ConnectContract {

}
