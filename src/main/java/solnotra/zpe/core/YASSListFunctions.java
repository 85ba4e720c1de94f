/*
 * Implements the Lists and Maps built-in functions, one nested class per function. Each
 * constructor passes its manual header, return type and entry up through ListFunction or
 * MapFunction, which fix the category. YASSPredefinedFunctions finds these classes by reflection
 * and calls their MainMethod. MainMethod reads its arguments through the shared BuiltIn helpers,
 * which throw on a missing argument or a wrong type. Index arguments are shifted by base(), so
 * scripts count from 0 or from 1 as OPTION_BASE_1 says. Functions that change a list or map change
 * the object they were given, and some return that same object.
 */
package solnotra.zpe.core;

import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEBoolean;
import solnotra.zpe.types.ZPEList;
import solnotra.zpe.types.ZPEMap;
import solnotra.zpe.types.ZPENumber;
import solnotra.zpe.types.ZPEOrderedAssociativeArray;
import solnotra.zpe.types.ZPEString;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The Lists and Maps built-in functions. A list or map given to them is changed in place and
 * returned. Indexes follow OPTION_BASE_1.
 */
public class YASSListFunctions {

    /**
     * A function of the Lists category.
     */
    abstract static class ListFunction extends YASSPredefinedFunctions.BuiltIn {
        ListFunction(String header, byte returnType, String entry) {
            super("Lists", header, returnType, entry);
        }
    }

    /**
     * A function of the Maps category.
     */
    abstract static class MapFunction extends YASSPredefinedFunctions.BuiltIn {
        MapFunction(String header, byte returnType, String entry) {
            super("Maps", header, returnType, entry);
        }

        /**
         * The keys of a map, in insertion order for an ordered one.
         */
        static Iterable<ZPEType> keys(ZPEMap m) {
            // An ordered array's keys() gives an array in put order, which is mapped into an
            // unmodifiable list of ZPEType. Any other map falls back to keySet, whose order is
            // that map's own.
            if (m instanceof ZPEOrderedAssociativeArray) {
                return Arrays.stream(((ZPEOrderedAssociativeArray) m).keys()).map(k -> (ZPEType) k).toList();
            }
            return m.keySet();
        }
    }

    public static class list_add_element_Command extends ListFunction {
        public list_add_element_Command() {
            super("list_add_element ($list, $value)", YASSByteCodes.LIST_TYPE, "Adds $value to the end of $list and returns it.");
        }

        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) throws ZPERuntimeException {
            // The value is appended, and the argument itself is returned rather than a new list.
            list(p, 0).add(arg(p, 1));
            return p[0];
        }
    }

    public static class list_remove_element_Command extends ListFunction {
        public list_remove_element_Command() {
            super("list_remove_element ($list, $value)", YASSByteCodes.LIST_TYPE, "Removes the first element of $list equal to $value and returns the list.");
        }

        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) throws ZPERuntimeException {
            // The argument has type ZPEType, so removal matches by value using the elements'
            // equality, not by position.
            list(p, 0).remove(arg(p, 1));
            return p[0];
        }
    }

    public static class list_get_at_index_Command extends ListFunction {
        public list_get_at_index_Command() {
            super("list_get_at_index ($list, $index)", YASSByteCodes.MIXED_TYPE,
                    "Returns the element of $list at $index. An index out of range is an error (null with INDEX_SAFETY).");
        }

        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) throws ZPERuntimeException {
            ZPEList l = list(p, 0);
            // This repeats index()'s arithmetic only for the INDEX_SAFETY test. The cast
            // truncates, so 2.7 becomes 2, and with OPTION_BASE_1 an argument of 1 gives i = 0.
            int i = (int) num(p, 1) - base();
            // With INDEX_SAFETY off, an out-of-range index falls through to index(), which throws.
            // For example, with base 0 on a 3-element list, 3 gives null with safety on and an
            // error without it.
            if (RunningInstance.INDEX_SAFETY && (i < 0 || i >= l.size())) {
                return null;
            }
            return l.get(index(p, 1, l.size()));
        }
    }

    public static class list_get_index_of_Command extends ListFunction {
        public list_get_index_of_Command() {
            super("list_get_index_of ($list, $value)", YASSByteCodes.NUMBER_TYPE, "Returns the index of the first element of $list equal to $value, or -1.");
        }

        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) throws ZPERuntimeException {
            int i = list(p, 0).indexOf(arg(p, 1));
            // indexOf counts from 0, so base is added only to a hit. With OPTION_BASE_1, a match
            // at the first element gives 1, while a miss stays -1 in both bases.
            return new ZPENumber(i == -1 ? -1 : i + base());
        }
    }

    public static class list_insert_at_index_Command extends ListFunction {
        public list_insert_at_index_Command() {
            super("list_insert_at_index ($list, $index, $value)", YASSByteCodes.LIST_TYPE,
                    "Inserts $value into $list at $index, moving later elements up, and returns the list.");
        }

        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) throws ZPERuntimeException {
            ZPEList l = list(p, 0);
            // The bound is size + 1 so that the position just past the end is allowed and appends.
            // On a 3-element list with base 0, index 3 appends and index 4 is an error.
            l.add(index(p, 1, l.size() + 1), arg(p, 2));
            return l;
        }
    }

    public static class list_set_at_index_Command extends ListFunction {
        public list_set_at_index_Command() {
            super("list_set_at_index ($list, $index, $value)", YASSByteCodes.LIST_TYPE, "Replaces the element of $list at $index by $value and returns the list.");
        }

        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) throws ZPERuntimeException {
            ZPEList l = list(p, 0);
            // Unlike insertion, only existing positions pass index(), so set never grows the list.
            l.set(index(p, 1, l.size()), arg(p, 2));
            return l;
        }
    }

    public static class list_get_data_type_Command extends ListFunction {
        public list_get_data_type_Command() {
            super("list_get_data_type ($list)", YASSByteCodes.STRING_TYPE,
                    "Returns the type (as type gives it) that all elements of $list share, or mixed (also for an empty list).");
        }

        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) throws ZPERuntimeException {
            // Distinct type names are collected here. One name means every element shares it,
            // while an empty list (no names) and a list of several types both give mixed. Null
            // elements count as type null through typeOf.
            Set<String> types = new HashSet<>();
            for (ZPEType v : list(p, 0)) {
                types.add(YASSPredefinedFunctions.typeOf(v));
            }
            return new ZPEString(types.size() == 1 ? types.iterator().next() : "mixed");
        }
    }

    public static class list_pop_Command extends ListFunction {
        public list_pop_Command() {
            super("list_pop ($list)", YASSByteCodes.MIXED_TYPE, "Removes the last element of $list and returns it. An empty list is an error.");
        }

        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) throws ZPERuntimeException {
            ZPEList l = list(p, 0);
            // Checked here so that an empty list gives an error naming list_pop.
            if (l.isEmpty()) {
                throw new ZPERuntimeException("The function list_pop was given an empty list.");
            }
            return l.remove(l.size() - 1);
        }
    }

    public static class list_to_map_Command extends ListFunction {
        public list_to_map_Command() {
            super("list_to_map ($list)", YASSByteCodes.MAP_TYPE, "Returns an ordered associative array from each index of $list to its element.");
        }

        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) throws ZPERuntimeException {
            ZPEList l = list(p, 0);
            ZPEMap out = new ZPEOrderedAssociativeArray();
            // Keys are numbers shifted by base(): with OPTION_BASE_1, the list [a, b] becomes 1 to
            // a and 2 to b, added in index order.
            for (int i = 0; i < l.size(); i++) {
                out.put(new ZPENumber(i + base()), l.get(i));
            }
            return out;
        }
    }

    public static class map_get_Command extends MapFunction {
        public map_get_Command() {
            super("map_get ($map, $key)", YASSByteCodes.MIXED_TYPE, "Returns the value of $key in $map, or null.");
        }

        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) throws ZPERuntimeException {
            // The map's own get result is returned as is, with no check that the key exists.
            return map(p, 0).get(arg(p, 1));
        }
    }

    public static class map_put_Command extends MapFunction {
        public map_put_Command() {
            super("map_put ($map, $key, $value)", YASSByteCodes.MAP_TYPE, "Sets $key to $value in $map and returns the map.");
        }

        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) throws ZPERuntimeException {
            // The map is changed in place, and the argument itself is returned.
            map(p, 0).put(arg(p, 1), arg(p, 2));
            return p[0];
        }
    }

    public static class map_remove_Command extends MapFunction {
        public map_remove_Command() {
            super("map_remove ($map, $key)", YASSByteCodes.MAP_TYPE, "Removes $key from $map and returns the map.");
        }

        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) throws ZPERuntimeException {
            map(p, 0).remove(arg(p, 1));
            return p[0];
        }
    }

    public static class map_contains_Command extends MapFunction {
        public map_contains_Command() {
            super("map_contains ($map, $key)", YASSByteCodes.BOOLEAN_TYPE, "Tells whether $map has the key $key.");
        }

        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) throws ZPERuntimeException {
            return new ZPEBoolean(map(p, 0).containsKey(arg(p, 1)));
        }
    }

    public static class map_get_keys_Command extends MapFunction {
        public map_get_keys_Command() {
            super("map_get_keys ($map)", YASSByteCodes.LIST_TYPE, "Returns the list of the keys of $map.");
        }

        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) throws ZPERuntimeException {
            ZPEList out = new ZPEList();
            // Keys are copied into a new list in keys() order, so adding to or removing from the
            // returned list does not touch the map.
            keys(map(p, 0)).forEach(out::add);
            return out;
        }
    }

    public static class map_flip_Command extends MapFunction {
        public map_flip_Command() {
            super("map_flip ($map)", YASSByteCodes.MAP_TYPE, "Returns a new associative array from each value of $map to its key.");
        }

        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) throws ZPERuntimeException {
            ZPEMap m = map(p, 0);
            ZPEMap out = new ZPEOrderedAssociativeArray();
            // Each value becomes a key and its key becomes the value, put in keys() order. When
            // two keys share a value, both puts use the same new key, and the one later in that
            // order is put last.
            keys(m).forEach(k -> out.put(m.get(k), k));
            return out;
        }
    }

    public static class map_create_ordered_Command extends MapFunction {
        public map_create_ordered_Command() {
            super("map_create_ordered ()", YASSByteCodes.MAP_TYPE, "Returns a new, empty associative array that keeps its keys in the order they are put.");
        }

        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) {
            // Arguments are ignored, and each call makes a fresh empty ordered array.
            return new ZPEOrderedAssociativeArray();
        }
    }
}
