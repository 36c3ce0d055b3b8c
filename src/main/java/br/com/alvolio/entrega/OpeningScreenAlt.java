/*
 * Abstract subclass of OpeningActivity that declares no members of its own.
 */
package br.com.alvolio.entrega;

public abstract class OpeningScreenAlt extends OpeningActivity {
}
