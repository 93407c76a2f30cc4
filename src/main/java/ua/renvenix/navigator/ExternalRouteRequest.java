/*
 * Turns an incoming view or share request into one destination string, or rejects it with an empty
 * Optional. parse sends VIEW data through URI parsing by scheme (geo, google.navigation, https).
 * It sends SEND plain text either back through that same URI path or straight to destination
 * normalization. Every accepted value passes through Coordinate parsing, which rewrites a latitude
 * and longitude pair to a canonical "lat, lon" form, or refuses text that looks numeric but is
 * malformed or out of range. Query strings are decoded by QueryParameters, which marks the whole
 * query invalid on any bad, empty or oversized part.
 */
package ua.renvenix.navigator;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Immutable result holding a destination and the Source it came from; the constructor is private,
 * so instances come only from the static parse methods.
 */
public final class ExternalRouteRequest {
    /**
     * These are the Android intent action strings; parse compares them with equals, so case and
     * spelling must match exactly.
     */
    public static final String ACTION_VIEW = "android.intent.action.VIEW";
    public static final String ACTION_SEND = "android.intent.action.SEND";

    /**
     * MAX_URI_LENGTH caps VIEW data and whole raw queries, MAX_SHARE_LENGTH caps shared text, and
     * MAX_DESTINATION_LENGTH caps a decoded destination. MAX_COMPONENT_LENGTH caps one query name
     * or value, and MAX_QUERY_PARAMETERS caps the number of '&'-separated parts.
     */
    private static final int MAX_URI_LENGTH = 4096;
    private static final int MAX_SHARE_LENGTH = 2048;
    private static final int MAX_DESTINATION_LENGTH = 512;
    private static final int MAX_COMPONENT_LENGTH = 1024;
    private static final int MAX_QUERY_PARAMETERS = 32;

    /**
     * Accepts a plain signed decimal with at most three integer digits, or a bare fraction, such
     * as "-33.9" or ".5"; there is no exponent, so "1e2" fails here.
     */
    private static final Pattern DECIMAL_COORDINATE =
            Pattern.compile("[+-]?(?:(?:\\d{1,3})(?:\\.\\d+)?|\\.\\d+)");
    /**
     * Broader numeric shape that includes NaN, Inf, Infinity, exponents and any number of digits.
     * A pair that fails DECIMAL_COORDINATE but matches this on both sides, such as "1000,20", is
     * treated as a broken coordinate rather than a place name.
     */
    private static final Pattern COORDINATE_LIKE_TOKEN =
            Pattern.compile(
                    "(?i)[+-]?(?:nan|inf(?:inity)?|(?:\\d+(?:\\.\\d*)?|\\.\\d+)(?:e[+-]?\\d+)?)");
    /**
     * Matches text that starts like a URI scheme of 2 to 32 characters followed by a colon, such
     * as "tel:123" or "mailto:x"; normalizeDestination refuses such text instead of keeping it as
     * a name.
     */
    private static final Pattern URI_PREFIX =
            Pattern.compile("(?i)^[a-z][a-z0-9+.-]{1,31}:.*");

    private final String destination;
    private final Source source;

    private ExternalRouteRequest(String destination, Source source) {
        this.destination = destination;
        this.source = source;
    }

    public String getDestination() {
        return destination;
    }

    public Source getSource() {
        return source;
    }

    /**
     * Returns true for every request.
     */
    public boolean isPreviewOnly() {
        return true;
    }

    /**
     * Assumes a text/plain MIME type, so a SEND action always reaches shared-text parsing.
     */
    public static Optional<ExternalRouteRequest> parse(
            String action,
            String data,
            String text) {
        return parse(action, data, "text/plain", text);
    }

    /**
     * Only the argument matching the action is read: data for VIEW, text for SEND. Any other
     * action, or SEND with a MIME type other than text/plain, yields empty.
     */
    public static Optional<ExternalRouteRequest> parse(
            String action,
            String data,
            String mimeType,
            String text) {
        if (ACTION_VIEW.equals(action)) {
            return parseViewUri(data);
        }
        if (ACTION_SEND.equals(action) && isPlainTextMimeType(mimeType)) {
            return parseSharedText(text);
        }
        return Optional.empty();
    }

    /**
     * Length and character checks run on the untrimmed input before the URI constructor. The
     * trimmed value is parsed, so surrounding spaces are allowed, but internal spaces make the
     * constructor throw and the result is empty.
     */
    private static Optional<ExternalRouteRequest> parseViewUri(String raw) {
        if (!isSafeRawInput(raw, MAX_URI_LENGTH)) {
            return Optional.empty();
        }
        URI uri;
        try {
            uri = new URI(raw.trim());
        } catch (URISyntaxException | IllegalArgumentException error) {
            return Optional.empty();
        }
        // A relative URI or one with any fragment is rejected outright; the scheme is lowercased,
        // so "GEO:" and "geo:" take the same route.
        if (!uri.isAbsolute() || uri.getScheme() == null || uri.getRawFragment() != null) {
            return Optional.empty();
        }
        String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
        if ("geo".equals(scheme)) {
            return parseGeoUri(uri);
        }
        if ("google.navigation".equals(scheme)) {
            return parseGoogleNavigationUri(uri);
        }
        if ("https".equals(scheme)) {
            return parseHttpsUri(uri);
        }
        return Optional.empty();
    }

    /**
     * Only opaque forms such as "geo:50.45,30.52" are accepted. The scheme-specific part is split
     * at the first '?'. The coordinate text before it stays percent-encoded, so "geo:50%2C30" has
     * no comma and is rejected.
     */
    private static Optional<ExternalRouteRequest> parseGeoUri(URI uri) {
        if (!uri.isOpaque() || uri.getRawAuthority() != null) {
            return Optional.empty();
        }
        String ssp = uri.getRawSchemeSpecificPart();
        if (ssp == null || ssp.startsWith("//")) {
            return Optional.empty();
        }
        int queryIndex = ssp.indexOf('?');
        String coordinateText = queryIndex >= 0 ? ssp.substring(0, queryIndex) : ssp;
        String rawQuery = queryIndex >= 0 ? ssp.substring(queryIndex + 1) : null;
        // With a query, a q parameter wins and the coordinate text before '?' is ignored. For
        // example, "geo:0,0?q=50.45,30.52(Home)" yields "50.45, 30.52" because q is normalized
        // with a trailing name allowed.
        if (rawQuery != null) {
            QueryParameters query = QueryParameters.parse(rawQuery);
            Optional<String> searchQuery = query.single("q");
            if (!query.valid) {
                return Optional.empty();
            }
            if (searchQuery.isPresent()) {
                return accepted(normalizeDestination(searchQuery.get(), true), Source.GEO_URI);
            }
            Coordinate coordinate = Coordinate.parse(coordinateText, false);
            Optional<String> zoom = query.single("z");
            // Without q, the query must be exactly one z parameter with a whole zoom from 0 to 23,
            // and the coordinate must be valid. So "geo:50.45,30.52?z=12" yields "50.45, 30.52",
            // while adding "&x=1" or using "z=24" rejects it.
            if (coordinate.state != CoordinateState.VALID || zoom.isEmpty()
                    || query.values.size() != 1 || !isValidGeoZoom(zoom.get())) {
                return Optional.empty();
            }
            return Optional.of(new ExternalRouteRequest(coordinate.normalized, Source.GEO_URI));
        }

        // With no query, the whole part must be a valid coordinate; "geo:Kyiv" is NOT_COORDINATE
        // and is therefore rejected.
        Coordinate coordinate = Coordinate.parse(coordinateText, false);
        if (coordinate.state != CoordinateState.VALID) {
            return Optional.empty();
        }
        return Optional.of(new ExternalRouteRequest(coordinate.normalized, Source.GEO_URI));
    }

    /**
     * The pattern admits only whole numbers 0 to 23 with no sign or leading zero, so "07" and "+5"
     * fail before parseInt is reached.
     */
    private static boolean isValidGeoZoom(String value) {
        if (value == null || !value.matches("(?:0|[1-9]|1[0-9]|2[0-3])")) {
            return false;
        }
        try {
            int zoom = Integer.parseInt(value);
            return zoom >= 0 && zoom <= 23;
        } catch (NumberFormatException error) {
            return false;
        }
    }

    /**
     * The whole scheme-specific part is read as a query string, as in "google.navigation:q=Kyiv".
     * A '?' inside it is rejected rather than split, and the destination must be a single
     * non-empty q.
     */
    private static Optional<ExternalRouteRequest> parseGoogleNavigationUri(URI uri) {
        if (!uri.isOpaque() || uri.getRawAuthority() != null) {
            return Optional.empty();
        }
        String ssp = uri.getRawSchemeSpecificPart();
        if (ssp == null || ssp.startsWith("//") || ssp.indexOf('?') >= 0) {
            return Optional.empty();
        }
        QueryParameters query = QueryParameters.parse(ssp);
        Optional<String> destination = query.single("q");
        if (!query.valid || destination.isEmpty()) {
            return Optional.empty();
        }
        return accepted(normalizeDestination(destination.get(), true), Source.GOOGLE_NAVIGATION_URI);
    }

    /**
     * Requires a hierarchical URL with a host, no user info, and either no port or 443. A missing
     * or empty path is treated as "/", which matters only for the bare-root case on the maps
     * subdomains.
     */
    private static Optional<ExternalRouteRequest> parseHttpsUri(URI uri) {
        if (uri.isOpaque() || uri.getRawUserInfo() != null || uri.getHost() == null
                || (uri.getPort() != -1 && uri.getPort() != 443)) {
            return Optional.empty();
        }
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        String path = uri.getRawPath();
        if (path == null || path.isEmpty()) {
            path = "/";
        }
        // This host takes exactly one path and reads only the destination parameter; other
        // parameters are ignored as long as the whole query parses.
        if ("route-links.example".equals(host)) {
            if (!"/navigator/route".equals(path)) {
                return Optional.empty();
            }
            QueryParameters query = QueryParameters.parse(uri.getRawQuery());
            Optional<String> destination = query.single("destination");
            if (!query.valid || destination.isEmpty()) {
                return Optional.empty();
            }
            return accepted(normalizeDestination(destination.get(), true), Source.RENVENIX_ROUTE_LINK);
        }
        if (!isGoogleMapsHost(host)) {
            return Optional.empty();
        }

        // A Maps URL with no query is invalid here, because QueryParameters rejects null, and it
        // is refused before the path is examined.
        QueryParameters query = QueryParameters.parse(uri.getRawQuery());
        if (!query.valid) {
            return Optional.empty();
        }
        Optional<String> destination;
        if ("/maps/dir".equals(path) || "/maps/dir/".equals(path)) {
            destination = query.single("destination");
        } else if ("/maps/search".equals(path) || "/maps/search/".equals(path)) {
            destination = exactlyOne(query, "query", "q");
        } else if (("/".equals(path) && isGoogleMapsSubdomain(host))
                || "/maps".equals(path) || "/maps/".equals(path)) {
            destination = exactlyOne(query, "destination", "query", "q");
        } else {
            return Optional.empty();
        }
        if (destination.isEmpty()) {
            return Optional.empty();
        }
        return accepted(normalizeDestination(destination.get(), true), Source.GOOGLE_MAPS_URL);
    }

    /**
     * Returns a value only when exactly one of the given names is present and holds a single
     * non-empty value. A name that is present but repeated or empty makes the result empty instead
     * of falling through to the next name, so "q=Kyiv&query=Lviv" and "q=&query=Lviv" both yield
     * empty.
     */
    private static Optional<String> exactlyOne(QueryParameters query, String... names) {
        String found = null;
        for (String name : names) {
            if (!query.contains(name)) {
                continue;
            }
            Optional<String> value = query.single(name);
            if (value.isEmpty() || found != null) {
                return Optional.empty();
            }
            found = value.get();
        }
        return Optional.ofNullable(found);
    }

    /**
     * The share limit is tighter than the URI limit, so a shared URI is bounded by
     * MAX_SHARE_LENGTH.
     */
    private static Optional<ExternalRouteRequest> parseSharedText(String raw) {
        if (!isSafeRawInput(raw, MAX_SHARE_LENGTH)) {
            return Optional.empty();
        }
        String trimmed = raw.trim();
        String lower = trimmed.toLowerCase(Locale.ROOT);
        // Text beginning with one of the three handled schemes, in any case, must parse fully as a
        // view URI; a failure is final and never falls back to treating the text as a name. A
        // success keeps the destination but relabels it SHARED_TEXT.
        if (lower.startsWith("geo:") || lower.startsWith("google.navigation:")
                || lower.startsWith("https:")) {
            Optional<ExternalRouteRequest> parsed = parseViewUri(trimmed);
            if (parsed.isEmpty()) {
                return Optional.empty();
            }
            return Optional.of(new ExternalRouteRequest(parsed.get().destination, Source.SHARED_TEXT));
        }
        // Plain text is normalized with a trailing name in parentheses allowed. For example,
        // "50.45,30.52 (Home)" becomes "50.45, 30.52", while "Podil, Kyiv" is kept as written
        // after space collapsing.
        String destination = normalizeDestination(trimmed, true);
        return accepted(destination, Source.SHARED_TEXT);
    }

    /**
     * Turns a null from normalizeDestination into an empty result.
     */
    private static Optional<ExternalRouteRequest> accepted(String destination, Source source) {
        if (destination == null) {
            return Optional.empty();
        }
        return Optional.of(new ExternalRouteRequest(destination, source));
    }

    /**
     * Returns a canonical coordinate, the cleaned text, or null, and the order of steps matters. A
     * VALID coordinate returns early, and coordinate-like INVALID text such as "12345" or "91,0"
     * is refused instead of being kept as a name. Scheme-like text is refused next, and what
     * remains must contain a letter or digit, so "!!!" gives null.
     */
    private static String normalizeDestination(String value, boolean allowParentheses) {
        if (!isSafeDecodedInput(value, MAX_DESTINATION_LENGTH)) {
            return null;
        }
        String destination = collapseSpaces(value.trim());
        if (destination.isEmpty() || destination.length() > MAX_DESTINATION_LENGTH) {
            return null;
        }
        Coordinate coordinate = Coordinate.parse(destination, allowParentheses);
        if (coordinate.state == CoordinateState.VALID) {
            return coordinate.normalized;
        }
        if (coordinate.state == CoordinateState.INVALID) {
            return null;
        }
        if (URI_PREFIX.matcher(destination).matches()) {
            return null;
        }
        for (int index = 0; index < destination.length(); ) {
            int codePoint = destination.codePointAt(index);
            if (Character.isLetterOrDigit(codePoint)) {
                return destination;
            }
            index += Character.charCount(codePoint);
        }
        return null;
    }

    private static String collapseSpaces(String value) {
        StringBuilder result = new StringBuilder(value.length());
        boolean previousWasSpace = false;
        for (int index = 0; index < value.length(); ) {
            int codePoint = value.codePointAt(index);
            boolean space = Character.isWhitespace(codePoint) || Character.isSpaceChar(codePoint);
            if (space) {
                if (!previousWasSpace) {
                    result.append(' ');
                }
            } else {
                result.appendCodePoint(codePoint);
            }
            previousWasSpace = space;
            index += Character.charCount(codePoint);
        }
        return result.toString();
    }

    /**
     * Ignores parameters after ';' and compares case-insensitively, so "Text/Plain; charset=UTF-8"
     * counts as plain text while null does not.
     */
    private static boolean isPlainTextMimeType(String value) {
        if (value == null) {
            return false;
        }
        int separator = value.indexOf(';');
        String type = separator >= 0 ? value.substring(0, separator) : value;
        return "text/plain".equalsIgnoreCase(type.trim());
    }

    /**
     * Exact host match only: any other subdomain or country domain besides the listed .com and
     * .com.ua variants is rejected.
     */
    private static boolean isGoogleMapsHost(String host) {
        return "google.com".equals(host) || "www.google.com".equals(host)
                || "maps.google.com".equals(host) || "google.com.ua".equals(host)
                || "www.google.com.ua".equals(host) || "maps.google.com.ua".equals(host);
    }

    private static boolean isGoogleMapsSubdomain(String host) {
        return "maps.google.com".equals(host) || "maps.google.com.ua".equals(host);
    }

    /**
     * Requires a non-null, non-blank value of at most maximumLength UTF-16 units, measured before
     * trimming, with nothing flagged by containsUnsafeCharacters.
     */
    private static boolean isSafeRawInput(String value, int maximumLength) {
        return value != null && !value.trim().isEmpty() && value.length() <= maximumLength
                && !containsUnsafeCharacters(value);
    }

    private static boolean isSafeDecodedInput(String value, int maximumLength) {
        return value != null && !value.trim().isEmpty() && value.length() <= maximumLength
                && !containsUnsafeCharacters(value);
    }

    /**
     * Flags a lone or misordered surrogate, any ISO control character including tab and newline,
     * any Unicode format character such as a zero-width joiner, and line or paragraph separators.
     * The surrogate check comes first because codePointAt would otherwise return a lone surrogate
     * as if it were a character.
     */
    private static boolean containsUnsafeCharacters(String value) {
        for (int index = 0; index < value.length(); ) {
            char unit = value.charAt(index);
            if (Character.isSurrogate(unit)) {
                if (!Character.isHighSurrogate(unit)
                        || index + 1 >= value.length()
                        || !Character.isLowSurrogate(value.charAt(index + 1))) {
                    return true;
                }
            }
            int codePoint = value.codePointAt(index);
            int type = Character.getType(codePoint);
            if (Character.isISOControl(codePoint)
                    || type == Character.FORMAT
                    || type == Character.LINE_SEPARATOR
                    || type == Character.PARAGRAPH_SEPARATOR) {
                return true;
            }
            index += Character.charCount(codePoint);
        }
        return false;
    }

    /**
     * Decodes percent escapes, and '+' as a space, returning null on any error. Each run of
     * consecutive escapes is gathered into bytes and decoded as strict UTF-8 in one piece, so
     * "%C3%A9" becomes "é". A multi-byte sequence split by another character, or any malformed
     * byte, fails.
     */
    private static String decodeQueryComponent(String raw) {
        if (raw == null || raw.length() > MAX_COMPONENT_LENGTH) {
            return null;
        }
        StringBuilder output = new StringBuilder(raw.length());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int index = 0; index < raw.length(); ) {
            char current = raw.charAt(index);
            if (current == '%') {
                bytes.reset();
                while (index < raw.length() && raw.charAt(index) == '%') {
                    // A '%' needs two characters after it, so "%4" or a trailing '%' returns null
                    // instead of passing through.
                    if (index + 2 >= raw.length()) {
                        return null;
                    }
                    int high = Character.digit(raw.charAt(index + 1), 16);
                    int low = Character.digit(raw.charAt(index + 2), 16);
                    if (high < 0 || low < 0) {
                        return null;
                    }
                    bytes.write((high << 4) | low);
                    index += 3;
                }
                try {
                    output.append(StandardCharsets.UTF_8.newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT)
                            .decode(ByteBuffer.wrap(bytes.toByteArray())));
                } catch (CharacterCodingException error) {
                    return null;
                }
            } else {
                if (current == '+') {
                    current = ' ';
                }
                output.append(current);
                index++;
            }
            if (output.length() > MAX_COMPONENT_LENGTH) {
                return null;
            }
        }
        String decoded = output.toString();
        // Decoded text is checked again because an escape such as "%00" or "%0A" can produce a
        // control character that the raw text did not show.
        return containsUnsafeCharacters(decoded) ? null : decoded;
    }

    /**
     * Records which input path produced a destination; a URI that arrived as shared text is
     * recorded as SHARED_TEXT, not by its scheme.
     */
    public enum Source {
        GEO_URI,
        GOOGLE_NAVIGATION_URI,
        GOOGLE_MAPS_URL,
        RENVENIX_ROUTE_LINK,
        SHARED_TEXT
    }

    /**
     * VALID carries a normalized pair. INVALID means the text looks like a coordinate but is
     * malformed or out of range, so it must be refused. NOT_COORDINATE lets the caller treat the
     * text as a name.
     */
    private enum CoordinateState {
        VALID,
        INVALID,
        NOT_COORDINATE
    }

    private static final class Coordinate {
        private final CoordinateState state;
        private final String normalized;

        private Coordinate(CoordinateState state, String normalized) {
            this.state = state;
            this.normalized = normalized;
        }

        private static Coordinate parse(String value, boolean allowParentheses) {
            if (value == null) {
                return new Coordinate(CoordinateState.NOT_COORDINATE, null);
            }
            String trimmed = value.trim();
            // With parentheses allowed, the only accepted shape is a coordinate followed by one
            // non-empty name in a single trailing pair, as in "50.45,30.52 (Home)", and the name
            // is dropped from the result. A valid coordinate with any other parenthesis layout,
            // such as "50.45,30.52 (Home" or "50.45,30.52 ()", becomes INVALID.
            if (allowParentheses && (trimmed.indexOf('(') >= 0 || trimmed.indexOf(')') >= 0)) {
                int open = trimmed.indexOf('(');
                boolean wellFormedTrailingName = open > 0 && trimmed.endsWith(")")
                        && trimmed.indexOf('(', open + 1) < 0 && trimmed.indexOf(')') == trimmed.length() - 1
                        && !trimmed.substring(open + 1, trimmed.length() - 1).trim().isEmpty();
                String coordinate = open > 0 ? trimmed.substring(0, open).trim() : trimmed;
                Coordinate parsed = parse(coordinate, false);
                if (parsed.state == CoordinateState.VALID) {
                    return wellFormedTrailingName
                            ? parsed
                            : new Coordinate(CoordinateState.INVALID, null);
                }
                return parsed.state == CoordinateState.INVALID
                        ? parsed
                        : new Coordinate(CoordinateState.NOT_COORDINATE, null);
            }
            // Exactly one comma is required. Text with no comma or several commas is INVALID only
            // when it holds nothing but digits, signs, dots, commas, 'e' and whitespace, so
            // "12345" and "1,2,3" are refused while "Main St" is NOT_COORDINATE.
            int first = trimmed.indexOf(',');
            if (first < 0 || first != trimmed.lastIndexOf(',')) {
                return looksEntirelyCoordinateLike(trimmed)
                        ? new Coordinate(CoordinateState.INVALID, null)
                        : new Coordinate(CoordinateState.NOT_COORDINATE, null);
            }
            String latitudeText = trimmed.substring(0, first).trim();
            String longitudeText = trimmed.substring(first + 1).trim();
            boolean latitudeLike = COORDINATE_LIKE_TOKEN.matcher(latitudeText).matches();
            boolean longitudeLike = COORDINATE_LIKE_TOKEN.matcher(longitudeText).matches();
            // Both halves must be plain decimals. "1e2,30" or "NaN,0" is INVALID because both
            // halves still look numeric, whereas "Podil,3" is NOT_COORDINATE.
            if (!DECIMAL_COORDINATE.matcher(latitudeText).matches()
                    || !DECIMAL_COORDINATE.matcher(longitudeText).matches()) {
                return latitudeLike && longitudeLike
                        ? new Coordinate(CoordinateState.INVALID, null)
                        : new Coordinate(CoordinateState.NOT_COORDINATE, null);
            }
            try {
                BigDecimal latitude = new BigDecimal(latitudeText);
                BigDecimal longitude = new BigDecimal(longitudeText);
                // The range is inclusive, latitude -90 to 90 and longitude -180 to 180, compared
                // as exact decimals, so "90.0000001,0" is INVALID.
                if (latitude.compareTo(BigDecimal.valueOf(-90)) < 0
                        || latitude.compareTo(BigDecimal.valueOf(90)) > 0
                        || longitude.compareTo(BigDecimal.valueOf(-180)) < 0
                        || longitude.compareTo(BigDecimal.valueOf(180)) > 0) {
                    return new Coordinate(CoordinateState.INVALID, null);
                }
                // The output uses a comma and one space, so "050.4500,+30.50" becomes "50.45,
                // 30.5".
                return new Coordinate(CoordinateState.VALID,
                        canonicalDecimal(latitude) + ", " + canonicalDecimal(longitude));
            } catch (NumberFormatException error) {
                return new Coordinate(CoordinateState.INVALID, null);
            }
        }

        private static boolean looksEntirelyCoordinateLike(String value) {
            if (value.isEmpty()) {
                return false;
            }
            for (int index = 0; index < value.length(); index++) {
                char current = value.charAt(index);
                if (!Character.isDigit(current) && current != '+' && current != '-'
                        && current != '.' && current != ',' && current != 'e' && current != 'E'
                        && !Character.isWhitespace(current)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Zero is special-cased so "0.000" or "-0.0" prints as "0". Otherwise trailing zeros are
         * stripped, and toPlainString avoids exponent form, so 10.0 gives "10" rather than "1E+1".
         */
        private static String canonicalDecimal(BigDecimal value) {
            if (value.compareTo(BigDecimal.ZERO) == 0) {
                return "0";
            }
            return value.stripTrailingZeros().toPlainString();
        }
    }

    /**
     * Holds decoded values by name, keeping repeats in arrival order. When valid is false the map
     * is empty and single and contains report nothing.
     */
    private static final class QueryParameters {
        private final boolean valid;
        private final Map<String, List<String>> values;

        private QueryParameters(boolean valid, Map<String, List<String>> values) {
            this.valid = valid;
            this.values = values;
        }

        private static QueryParameters parse(String rawQuery) {
            // A null, empty or over-long query is invalid, so a URL without a query cannot supply
            // a destination.
            if (rawQuery == null || rawQuery.isEmpty() || rawQuery.length() > MAX_URI_LENGTH) {
                return new QueryParameters(false, new HashMap<>());
            }
            // The -1 limit keeps trailing empty parts, so "q=x&" or "q=x&&y=1" contains an empty
            // part and fails; more than 32 parts also fails.
            String[] parts = rawQuery.split("&", -1);
            if (parts.length > MAX_QUERY_PARAMETERS) {
                return new QueryParameters(false, new HashMap<>());
            }
            Map<String, List<String>> decoded = new HashMap<>();
            for (String part : parts) {
                if (part.isEmpty()) {
                    return new QueryParameters(false, new HashMap<>());
                }
                // Only the first '=' splits, so "q=a=b" gives the value "a=b". A part without '='
                // becomes a name with an empty value, and a name that decodes to empty, as in
                // "=x", invalidates the query.
                int equals = part.indexOf('=');
                String rawName = equals >= 0 ? part.substring(0, equals) : part;
                String rawValue = equals >= 0 ? part.substring(equals + 1) : "";
                String name = decodeQueryComponent(rawName);
                String value = decodeQueryComponent(rawValue);
                if (name == null || name.isEmpty() || value == null) {
                    return new QueryParameters(false, new HashMap<>());
                }
                decoded.computeIfAbsent(name, ignored -> new ArrayList<>()).add(value);
            }
            return new QueryParameters(true, decoded);
        }

        /**
         * Returns a value only when the name occurs exactly once with non-empty content; "q=a&q=b"
         * or "q=" gives empty.
         */
        private Optional<String> single(String name) {
            if (!valid) {
                return Optional.empty();
            }
            List<String> matches = values.get(name);
            if (matches == null || matches.size() != 1 || matches.get(0).isEmpty()) {
                return Optional.empty();
            }
            return Optional.of(matches.get(0));
        }

        /**
         * Unlike single, this is true for a name that is present but empty or repeated, which lets
         * exactlyOne reject those cases.
         */
        private boolean contains(String name) {
            return valid && values.containsKey(name);
        }
    }
}
