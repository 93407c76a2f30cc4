/*
 * Decides from plain values how the location of a picked photo may be read. classify sorts a URI
 * into a Source using the SDK level, scheme, authority and whether document lookup is available.
 * The other static checks build on that Source or on plain flags: whether to try the
 * original-location lookup, whether a document URI needs conversion, whether to ask for
 * permission, whether a selection may resume, and which location to prefer.
 */
package ua.renvenix.navigator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

final class PhotoMediaLocationPolicy {
    enum Source {
        MEDIA_STORE,
        MEDIA_DOCUMENT,
        EXTERNAL_STORAGE_DOCUMENT,
        OTHER_DOCUMENT,
        UNSUPPORTED
    }

    private static final int SCOPED_MEDIA_LOCATION_API = 29;
    private static final int MEDIA_DOCUMENT_LOOKUP_API = 31;
    private static final String CONTENT_SCHEME = "content";
    private static final String MEDIA_STORE_AUTHORITY = "media";
    private static final String MEDIA_DOCUMENTS_AUTHORITY =
            "com.android.providers.media.documents";
    private static final String EXTERNAL_STORAGE_DOCUMENTS_AUTHORITY =
            "com.android.externalstorage.documents";

    private PhotoMediaLocationPolicy() {
    }

    static Source classify(
            final int sdkInt,
            @Nullable final String scheme,
            @Nullable final String authority,
            final boolean documentLookupSupported
    ) {
        // Below the SDK level 29 threshold, any scheme other than content, or a null authority,
        // gives UNSUPPORTED; the scheme is compared ignoring case, the authority exactly.
        if (sdkInt < SCOPED_MEDIA_LOCATION_API
                || !CONTENT_SCHEME.equalsIgnoreCase(scheme)
                || authority == null) {
            return Source.UNSUPPORTED;
        }
        // The media store authority is accepted even when document lookup is not supported.
        if (MEDIA_STORE_AUTHORITY.equals(authority)) {
            return Source.MEDIA_STORE;
        }
        if (!documentLookupSupported) {
            return Source.UNSUPPORTED;
        }
        if (MEDIA_DOCUMENTS_AUTHORITY.equals(authority)) {
            // Media documents count as MEDIA_DOCUMENT only from level 31; at level 30 they become
            // OTHER_DOCUMENT.
            return sdkInt >= MEDIA_DOCUMENT_LOOKUP_API
                    ? Source.MEDIA_DOCUMENT
                    : Source.OTHER_DOCUMENT;
        }
        if (EXTERNAL_STORAGE_DOCUMENTS_AUTHORITY.equals(authority)) {
            return Source.EXTERNAL_STORAGE_DOCUMENT;
        }
        return Source.OTHER_DOCUMENT;
    }

    static boolean supportsOriginalLookup(@NonNull final Source source) {
        // OTHER_DOCUMENT and UNSUPPORTED are excluded.
        return source == Source.MEDIA_STORE
                || source == Source.MEDIA_DOCUMENT
                || source == Source.EXTERNAL_STORAGE_DOCUMENT;
    }

    static boolean needsDocumentConversion(@NonNull final Source source) {
        // Only the two document sources need conversion; MEDIA_STORE does not.
        return source == Source.MEDIA_DOCUMENT
                || source == Source.EXTERNAL_STORAGE_DOCUMENT;
    }

    static boolean shouldAttemptOriginal(
            final int sdkInt,
            final boolean hasOriginalPermission,
            @NonNull final Source source
    ) {
        return sdkInt >= SCOPED_MEDIA_LOCATION_API
                && hasOriginalPermission
                && supportsOriginalLookup(source);
    }

    static boolean canResumeSelection(
            final boolean activityFinishing,
            final long selectionRequestId,
            final long currentRequestId,
            final boolean stillSelected
    ) {
        // All three must hold: the activity is not finishing, the request id is still current, and
        // the item is still selected.
        return !activityFinishing
                && selectionRequestId == currentRequestId
                && stillSelected;
    }

    @Nullable
    static PhotoLocationRules.GeoPoint chooseLocation(
            @Nullable final PhotoLocationRules.GeoPoint exifLocation,
            @Nullable final PhotoLocationRules.GeoPoint originalLocation
    ) {
        // The original location wins whenever present, even if EXIF has one; the result is null
        // only when both are null.
        return originalLocation != null ? originalLocation : exifLocation;
    }

    static boolean shouldRequestPermission(
            final int sdkInt,
            final boolean hasPermission,
            final boolean isInteractive
    ) {
        // Asks only from level 29 onward, only when the permission is missing, and only in
        // interactive use.
        return sdkInt >= SCOPED_MEDIA_LOCATION_API
                && !hasPermission
                && isInteractive;
    }
}
