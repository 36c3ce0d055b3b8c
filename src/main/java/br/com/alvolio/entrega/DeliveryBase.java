/*
 * Abstract class that declares no fields, constructors or methods at all.
 */
package br.com.alvolio.entrega;

public abstract class DeliveryBase {
}
