/*
 * Abstract subclass of NotificationPermissionActivity that declares no members of its own.
 */
package br.com.alvolio.entrega;

public abstract class NotificationAlt extends NotificationPermissionActivity {
}
