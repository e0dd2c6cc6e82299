// Stand-in for the host ERP platform: the entity dictionary (classpath /entities.txt) and the table columns behind it.
package br.com.meldaria.jape.dao;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EntityDictionary {
    private static final Pattern ENTITY = Pattern.compile("([\\w.]+)\\s*=\\s*(\\w+)\\s*\\(([^)]*)\\)");
    private static final Pattern RELATION = Pattern.compile("([\\w.]+)\\.(\\w+)\\s*->\\*?\\s*([\\w.]+)\\s*\\(([^)]*)\\)");
    private static final Map<String, Map<String, String>> COLUMNS = new ConcurrentHashMap<>();
    private static Map<String, Entity> entities;

    private EntityDictionary() {
    }

    public static final class Entity {
        public final String name;
        public final String table;
        public final List<String> keys = new ArrayList<>();
        public final Set<String> generated = new HashSet<>();
        public final Map<String, Relation> relations = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        Entity(String name, String table) {
            this.name = name;
            this.table = table;
        }
    }

    public static final class Relation {
        public final String name;
        public final String target;
        /** Pairs {local column, target column}. */
        public final List<String[]> columns = new ArrayList<>();

        Relation(String name, String target) {
            this.name = name;
            this.target = target;
        }
    }

    public static synchronized Entity entity(String name) {
        if (entities == null) {
            entities = load();
        }
        Entity e = entities.get(name);
        if (e == null) {
            throw new IllegalArgumentException("Entity '" + name + "' is not in /entities.txt");
        }
        return e;
    }

    /** The columns of a table or view (upper case, table order) mapped to their default expression or null. */
    public static Map<String, String> columns(String table) {
        Map<String, String> cached = COLUMNS.get(table.toUpperCase());
        if (cached != null) {
            return cached;
        }
        Map<String, String> columns = new LinkedHashMap<>();
        String sql = "SELECT COLUMN_NAME, COLUMN_DEFAULT FROM INFORMATION_SCHEMA.COLUMNS"
                + " WHERE TABLE_NAME = ? AND TABLE_SCHEMA = CURRENT_SCHEMA ORDER BY ORDINAL_POSITION";
        try (PreparedStatement ps = Database.connection().prepareStatement(sql)) {
            ps.setString(1, table.toUpperCase());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    columns.put(rs.getString(1), rs.getString(2));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        if (columns.isEmpty()) {
            throw new IllegalStateException("Table " + table + " not found in the database");
        }
        columns = Collections.unmodifiableMap(columns);
        COLUMNS.put(table.toUpperCase(), columns);
        return columns;
    }

    private static Map<String, Entity> load() {
        InputStream in = EntityDictionary.class.getResourceAsStream("/entities.txt");
        if (in == null) {
            throw new IllegalStateException("Classpath resource /entities.txt not found");
        }
        Map<String, Entity> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        List<Matcher> relations = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                int hash = line.indexOf('#');
                line = (hash >= 0 ? line.substring(0, hash) : line).trim();
                Matcher m;
                if (line.isEmpty()) {
                    continue;
                } else if ((m = RELATION.matcher(line)).matches()) {
                    relations.add(m);
                } else if ((m = ENTITY.matcher(line)).matches()) {
                    Entity e = new Entity(m.group(1), m.group(2).toUpperCase());
                    for (String key : names(m.group(3))) {
                        String column = key.replace("+", "").trim().toUpperCase();
                        e.keys.add(column);
                        if (key.endsWith("+")) {
                            e.generated.add(column);
                        }
                    }
                    map.put(e.name, e);
                } else {
                    throw new IllegalStateException("/entities.txt: bad line: " + line);
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        for (Matcher m : relations) {
            Entity owner = map.get(m.group(1));
            if (owner == null || !map.containsKey(m.group(3))) {
                throw new IllegalStateException("/entities.txt: relation of an unknown entity: " + m.group());
            }
            Relation r = new Relation(m.group(2), m.group(3));
            for (String pair : names(m.group(4))) {
                String[] cols = pair.split("=");
                r.columns.add(new String[] {cols[0].trim().toUpperCase(), cols[cols.length - 1].trim().toUpperCase()});
            }
            owner.relations.put(r.name, r);
        }
        return map;
    }

    private static List<String> names(String list) {
        List<String> names = new ArrayList<>();
        for (String n : list.split(",")) {
            if (!n.trim().isEmpty()) {
                names.add(n.trim());
            }
        }
        return names;
    }
}
