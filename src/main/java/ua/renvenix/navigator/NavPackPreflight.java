/*
 * Runs NavpackBinaryPreflightValidator on a pack file with a fixed second argument of 1, returning
 * its summary and letting IOException propagate.
 */
package ua.renvenix.navigator;

import java.io.File;
import java.io.IOException;

final class NavPackPreflight {
    private NavPackPreflight() {
    }

    static NavpackBinaryPreflightValidator.Summary validate(File pack) throws IOException {
        return NavpackBinaryPreflightValidator.validate(
                pack,
                1
        );
    }
}
