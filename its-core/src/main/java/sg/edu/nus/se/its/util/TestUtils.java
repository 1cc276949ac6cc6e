package sg.edu.nus.se.its.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.javatuples.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import sg.edu.nus.se.its.model.Constant;
import sg.edu.nus.se.its.model.Expression;
import sg.edu.nus.se.its.model.Input;
import sg.edu.nus.se.its.model.Operation;
import sg.edu.nus.se.its.model.Program;
import sg.edu.nus.se.its.model.Variable;

/**
 * Loads program models and their inputs, and reads variable mappings by name.
 */
public class TestUtils {

    /** The shared models, found from a module's working directory. */
    private static final String sourceFilePath = System.getProperty("user.dir") + "/../its-core/src/test/resources/source/";

    private static final Type expressionsType = new TypeToken<List<Expression>>() {}.getType();

    /** A Pair is a two-element array; an expression with args is an Operation, with value a Constant. */
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Pair.class, (JsonDeserializer<Pair<?, ?>>) (json, type, context) -> {
                JsonArray pair = json.getAsJsonArray();
                Type[] types = ((ParameterizedType) type).getActualTypeArguments();
                return Pair.with(context.deserialize(pair.get(0), types[0]), context.deserialize(pair.get(1), types[1]));
            })
            .registerTypeAdapter(Expression.class, (JsonDeserializer<Expression>) (json, type, context) -> {
                JsonObject object = json.getAsJsonObject();
                if (object.has("args")) {
                    return new Operation(object.get("name").getAsString(), context.deserialize(object.get("args"), expressionsType));
                }
                if (object.has("value")) {
                    return new Constant(object.get("value").getAsString());
                }
                return new Variable(object.get("name").getAsString(), 0);
            })
            .create();

    public static Program loadProgramByFilePath(String path) {
        return gson.fromJson(read(path), Program.class);
    }

    /**
     * @param name the program's name, such as "c1.c"; its model is name.json among the shared models.
     */
    public static Program loadProgramByName(String name) {
        return loadProgramByFilePath(sourceFilePath + name + ".json");
    }

    /**
     * @return the inputs in name.in beside the program's model: one a line, tokens split by white space.
     */
    public static List<Input> loadInputsByProgramName(String name) {
        return read(sourceFilePath + name + ".in").lines()
                .map(line -> new Input(List.of(line.trim().split("\\s+"))))
                .collect(Collectors.toList());
    }

    public static boolean containsVariableMapping(Map<Variable, Variable> mapping, String p, String q) {
        return mapping.entrySet().stream()
                .anyMatch(entry -> entry.getKey().getName().equals(p) && entry.getValue().getName().equals(q));
    }

    /**
     * @param names pairs of names, p1, q1, p2, q2, ...
     * @return true if every pi is mapped to qi.
     */
    public static boolean containsVariableMappings(Map<Variable, Variable> mapping, String[] names) {
        for (int i = 0; i + 1 < names.length; i += 2) {
            if (!containsVariableMapping(mapping, names[i], names[i + 1])) {
                return false;
            }
        }
        return true;
    }

    private static String read(String path) {
        try {
            return Files.readString(Path.of(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
