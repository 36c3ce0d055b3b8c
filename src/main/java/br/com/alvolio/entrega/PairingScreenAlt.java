/*
 * Abstract subclass of PairingActivity that declares no members of its own.
 */
package br.com.alvolio.entrega;

public abstract class PairingScreenAlt extends PairingActivity {
}
