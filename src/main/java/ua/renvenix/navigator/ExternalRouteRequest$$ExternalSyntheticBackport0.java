/*
 * Declares an empty public final class with no fields, constructors written out or methods.
 */
package ua.renvenix.navigator;

public final class ExternalRouteRequest$$ExternalSyntheticBackport0 {
}
