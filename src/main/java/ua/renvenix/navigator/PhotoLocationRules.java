/*
 * Static rules for locating photos: limits on source images, decode sampling and output, bounding
 * boxes for two region ids, text cleanup, and merging location metadata from several photos.
 * resolveMetadata keeps only valid points and reports a conflict when any two lie more than 250 m
 * apart. Otherwise it returns their center with a radius that covers them all. Distances use the
 * haversine formula on a sphere of mean Earth radius.
 */
package ua.renvenix.navigator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

final class PhotoLocationRules {
    static final int MIN_ANALYSIS_PHOTOS = 2;
    static final int MAX_PHOTOS = 3;
    static final long MAX_JPEG_BYTES = 1_153_433L;
    static final long MAX_SOURCE_BYTES = 20L * 1_048_576L;
    static final int MAX_SOURCE_DIMENSION = 16_000;
    static final long MAX_SOURCE_PIXELS = 64_000_000L;
    static final int MAX_DECODE_DIMENSION = 3_200;
    static final long MAX_DECODE_PIXELS = 8_000_000L;
    static final int MAX_OUTPUT_DIMENSION = 1_600;
    static final double METADATA_CONFLICT_METERS = 250.0;
    private static final double EARTH_RADIUS_METERS = 6_371_008.8;

    static final class GeoPoint {
        final double latitude;
        final double longitude;

        GeoPoint(final double latitude, final double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        /**
         * NaN or infinite values fail, as does any coordinate outside ±90 latitude or ±180
         * longitude.
         */
        boolean isValid() {
            return Double.isFinite(latitude)
                    && Double.isFinite(longitude)
                    && latitude >= -90.0
                    && latitude <= 90.0
                    && longitude >= -180.0
                    && longitude <= 180.0;
        }
    }

    /**
     * Either a conflict, with no candidate and the largest pairwise distance as its radius, or a
     * candidate center with a covering radius; evidenceCount is the number of valid points used.
     */
    static final class MetadataResolution {
        final boolean conflict;
        final GeoPoint candidate;
        final int evidenceCount;
        final double radiusMeters;

        MetadataResolution(
                final boolean conflict,
                @Nullable final GeoPoint candidate,
                final int evidenceCount,
                final double radiusMeters
        ) {
            this.conflict = conflict;
            this.candidate = candidate;
            this.evidenceCount = evidenceCount;
            this.radiusMeters = radiusMeters;
        }
    }

    private PhotoLocationRules() {
    }

    static boolean isSupportedRegion(@Nullable final String regionId) {
        return "odesa_city".equals(regionId) || "odesa_oblast".equals(regionId);
    }

    /**
     * Box edges count as inside; unknown region ids and invalid or null points give false.
     */
    static boolean isPointInsideRegion(@Nullable final String regionId, @Nullable final GeoPoint point) {
        if (point == null || !point.isValid()) {
            return false;
        }
        if ("odesa_city".equals(regionId)) {
            return point.latitude >= 46.30 && point.latitude <= 46.62
                    && point.longitude >= 30.55 && point.longitude <= 30.90;
        }
        if ("odesa_oblast".equals(regionId)) {
            return point.latitude >= 45.05320 && point.latitude <= 48.23329
                    && point.longitude >= 28.21394 && point.longitude <= 31.30498;
        }
        return false;
    }

    /**
     * Finds the smallest power-of-two sample whose rounded-up dimensions fit 3,200 per side and
     * 8,000,000 pixels. Example: 6000x4000 at sample 1 is too wide, and at 2 it gives 3000x2000 =
     * 6,000,000 pixels, so 2 is returned. The loop stops at 64 and returns 64 without testing it.
     */
    static int calculateInSampleSize(final int width, final int height) {
        if (width <= 0 || height <= 0) {
            return 1;
        }
        int sample = 1;
        while (sample < 64) {
            // Ceiling division done in long, so width plus sample cannot overflow an int.
            final long sampledWidth = Math.max(1L, ((long) width + sample - 1L) / sample);
            final long sampledHeight = Math.max(1L, ((long) height + sample - 1L) / sample);
            if (sampledWidth <= MAX_DECODE_DIMENSION
                    && sampledHeight <= MAX_DECODE_DIMENSION
                    && sampledWidth * sampledHeight <= MAX_DECODE_PIXELS) {
                return sample;
            }
            sample *= 2;
        }
        return sample;
    }

    static String boundedText(@Nullable final String value, final int maxCodePoints) {
        if (value == null || maxCodePoints <= 0) {
            return "";
        }
        // Control, format, surrogate, private-use and unassigned characters and line or paragraph
        // separators become spaces, and whitespace runs collapse to one space; for example,
        // "a\tb\n c" becomes "a b c", and a limit of 3 then gives "a b".
        final String normalized = value
                .replaceAll("[\\p{Cc}\\p{Cf}\\p{Cs}\\p{Co}\\p{Cn}]", " ")
                .replace('\u2028', ' ')
                .replace('\u2029', ' ')
                .replaceAll("\\s+", " ")
                .trim();
        if (normalized.codePointCount(0, normalized.length()) <= maxCodePoints) {
            return normalized;
        }
        // Cutting by code points keeps surrogate pairs whole; the trim drops a space left at the
        // cut.
        return normalized
                .substring(0, normalized.offsetByCodePoints(0, maxCodePoints))
                .trim();
    }

    @NonNull
    static MetadataResolution resolveMetadata(@Nullable final List<GeoPoint> rawPoints) {
        if (rawPoints == null || rawPoints.isEmpty()) {
            return new MetadataResolution(false, null, 0, 0.0);
        }
        final List<GeoPoint> points = new ArrayList<>();
        for (GeoPoint point : rawPoints) {
            if (point != null && point.isValid()) {
                points.add(point);
            }
        }
        if (points.isEmpty()) {
            return new MetadataResolution(false, null, 0, 0.0);
        }
        // Every pair of points is compared, and only the largest distance is kept.
        double maximumDistance = 0.0;
        for (int first = 0; first < points.size(); first++) {
            for (int second = first + 1; second < points.size(); second++) {
                maximumDistance = Math.max(
                        maximumDistance,
                        distanceMeters(points.get(first), points.get(second))
                );
            }
        }
        if (maximumDistance > METADATA_CONFLICT_METERS) {
            return new MetadataResolution(true, null, points.size(), maximumDistance);
        }
        // Latitude is averaged directly, but longitude is averaged through its sine and cosine, so
        // points on either side of ±180 average near 180 rather than 0.
        double latitude = 0.0;
        double longitudeSin = 0.0;
        double longitudeCos = 0.0;
        for (GeoPoint point : points) {
            latitude += point.latitude;
            final double longitude = Math.toRadians(point.longitude);
            longitudeCos += Math.cos(longitude);
            longitudeSin += Math.sin(longitude);
        }
        final GeoPoint center = new GeoPoint(
                latitude / points.size(),
                Math.toDegrees(Math.atan2(
                        longitudeSin / points.size(),
                        longitudeCos / points.size()
                ))
        );
        double spread = 0.0;
        for (GeoPoint point : points) {
            spread = Math.max(spread, distanceMeters(center, point));
        }
        // The radius is the farthest point's distance from the center plus 75 m, rounded up and
        // never below 100; for example, a spread of 40.2 m gives ceil(115.2) = 116.
        final double radius = Math.max(100.0, Math.ceil(spread + 75.0));
        return new MetadataResolution(false, center, points.size(), radius);
    }

    static double distanceMeters(@NonNull final GeoPoint first, @NonNull final GeoPoint second) {
        final double latitudeDelta = Math.toRadians(second.latitude - first.latitude);
        final double longitudeDelta = Math.toRadians(second.longitude - first.longitude);
        final double firstLatitude = Math.toRadians(first.latitude);
        final double secondLatitude = Math.toRadians(second.latitude);
        final double a = Math.sin(latitudeDelta / 2.0) * Math.sin(latitudeDelta / 2.0)
                + Math.cos(firstLatitude) * Math.cos(secondLatitude)
                * Math.sin(longitudeDelta / 2.0) * Math.sin(longitudeDelta / 2.0);
        // Clamping a to [0, 1] keeps rounding error from making sqrt or asin return NaN.
        final double c = 2.0 * Math.asin(Math.sqrt(Math.min(1.0, Math.max(0.0, a))));
        return EARTH_RADIUS_METERS * c;
    }

    /**
     * All values must be positive and within the byte, side and pixel limits; the pixel product is
     * taken in long to avoid int overflow.
     */
    static boolean isSafeSource(final int width, final int height, final long byteCount) {
        return width > 0
                && height > 0
                && byteCount > 0L
                && byteCount <= MAX_SOURCE_BYTES
                && width <= MAX_SOURCE_DIMENSION
                && height <= MAX_SOURCE_DIMENSION
                && (long) width * height <= MAX_SOURCE_PIXELS;
    }

    static boolean shouldClearForAuthState(final boolean sessionAuthenticated, final boolean consentAccepted) {
        // Clears only when there is neither an authenticated session nor accepted consent.
        return !sessionAuthenticated && !consentAccepted;
    }
}
