/* Stand-in for the host platform (kd.bos API): entity metadata, read from the entities.properties the project ships. */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import kd.bos.exception.KDBizException;

public class EntityMetadataCache {

    private static final Properties ENTITIES = new Properties();

    static {
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/entities.properties")) {
            ENTITIES.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The entity of that number with its entries; "a.b" in the metadata is entry b nested in entry a. */
    public static MainEntityType getDataEntityType(String number) {
        String entries = ENTITIES.getProperty(number);
        if (entries == null) {
            throw new KDBizException("No metadata for entity " + number);
        }
        MainEntityType type = new MainEntityType(number);
        for (String path : entries.split(",")) {
            EntityType parent = type;
            for (String entry : path.trim().split("\\.")) {
                if (!entry.isEmpty()) {
                    parent = parent.getFields().computeIfAbsent(entry, EntityType::new);
                }
            }
        }
        return type;
    }
}
