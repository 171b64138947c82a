/*
 * Stand-in for the host platform's metadata cache: reads an entity's field list, one key a line,
 * from metadata/<entity number>.txt on the class path. A missing list is an error.
 */
package kd.bos.entity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.exception.KDBizException;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityNumber) {
        InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + entityNumber + ".txt");
        if (in == null) {
            throw new KDBizException("No metadata for entity " + entityNumber);
        }
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            reader.lines().map(String::trim).filter(line -> !line.isEmpty())
                    .forEach(key -> fields.put(key, () -> key));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new MainEntityType(fields);
    }
}
