/*
 * Stand-in for the compiler library's JSON parser, which is not fetched: it hands the reading on to
 * Jackson.
 */
package jdk.graal.compiler.util.json;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Reader;

/**
 * Parses objects as {@code Map<String, Object>}, arrays as {@code List<Object>}, whole numbers as
 * {@code Integer} where they fit, strings, booleans and null.
 */
public final class JsonParser {
    private final Reader reader;

    public JsonParser(Reader reader) {
        this.reader = reader;
    }

    public Object parse() throws IOException {
        return new ObjectMapper().readValue(reader, Object.class);
    }
}
