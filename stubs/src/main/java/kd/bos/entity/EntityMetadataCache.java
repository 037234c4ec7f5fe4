/*
 * Host stand-in: entity types by number: first from saved no-code entity metadata
 * (kd.bos.standin.EntityTypes), else from the host's schema files (kd.bos.standin.orm.EntitySchemas).
 */
package kd.bos.entity;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.operate.Operations;
import kd.bos.standin.EntityTypes;
import kd.bos.standin.orm.EntitySchemas;

public final class EntityMetadataCache {
    private static final Map<String, Optional<MainEntityType>> SCHEMAS = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    /** The type of that entity number, or null when no metadata or schema describes it. */
    public static MainEntityType getDataEntityType(String number) {
        if (number == null) {
            return null;
        }
        MainEntityType type = EntityTypes.fromMetadata(number);
        if (type != null) {
            return type;
        }
        return SCHEMAS.computeIfAbsent(number, n -> Optional.ofNullable(EntitySchemas.load(n))).orElse(null);
    }

    public static Operations getDataEntityOperations(String number) {
        Operations operations = new Operations();
        operations.getOperations().addAll(EntityTypes.operations(number));
        return operations;
    }

    public static Map<String, Object> getDataEntityOperate(String number, String opKey) {
        return getDataEntityOperations(number).getOperation(opKey);
    }
}
