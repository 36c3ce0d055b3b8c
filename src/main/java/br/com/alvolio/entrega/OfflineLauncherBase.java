/*
 * Empty abstract subclass of OfflineLauncherActivity, declaring no fields or methods.
 */
package br.com.alvolio.entrega;

public abstract class OfflineLauncherBase extends OfflineLauncherActivity {
}
