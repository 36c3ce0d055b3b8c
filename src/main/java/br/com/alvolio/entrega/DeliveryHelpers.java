/*
 * Final class with no declared members beyond the implicit default constructor.
 */
package br.com.alvolio.entrega;

public final class DeliveryHelpers {
}
