/*
 * Final class with no fields or methods; two instances differ only by identity.
 */
package br.com.alvolio.entrega;

public final class EmptyMarker {
}
