/*
 * Abstract subclass of ClosingActivity that declares no members of its own.
 */
package br.com.alvolio.entrega;

public abstract class ClosingScreenAlt extends ClosingActivity {
}
