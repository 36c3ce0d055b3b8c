/*
 * Empty abstract subclass of MobileActionActivity, declaring no fields or methods.
 */
package br.com.alvolio.entrega;

public abstract class MobileActionBase extends MobileActionActivity {
}
