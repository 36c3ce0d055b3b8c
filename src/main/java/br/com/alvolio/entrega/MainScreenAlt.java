/*
 * Abstract subclass of MainActivity that declares nothing of its own.
 */
package br.com.alvolio.entrega;

public abstract class MainScreenAlt extends MainActivity {
}
