/*
 * A plain stop with coordinates, whose toString prints Portuguese field labels.
 */
package br.com.alvolio.entrega

data class Stop(val id: String, val name: String, val latitude: Double, val longitude: Double) {
    override fun toString(): String = "Parada(id=$id, nome=$name, lat=$latitude, lng=$longitude)"
}
