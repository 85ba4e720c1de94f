/*
 * Implements the Types, Maths and Statistics built-in functions. MathsFunction and
 * StatisticsFunction each hold an operation passed in by a concrete class's constructor. A Maths
 * function applies that operation to its first argument as a double. A Statistics function first
 * checks its list argument and copies it into a double array, then applies the operation to that
 * array. The type functions convert between text, numbers and character codes. serialise and
 * deserialise round-trip an object's name and properties through a SerialisableObject, Java
 * serialisation and Base64 text.
 */
package solnotra.zpe.core;

import solnotra.HelperFunctions;
import solnotra.zpe.exceptions.IncorrectDataTypeException;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEList;
import solnotra.zpe.types.ZPENumber;
import solnotra.zpe.types.ZPEString;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.function.DoubleUnaryOperator;
import java.util.function.ToDoubleFunction;

/**
 * The Types, Maths and Statistics built-in functions.
 */
public class YASSTypeFunctions {

    /**
     * A function of the Types category.
     */
    abstract static class TypeFunction extends YASSPredefinedFunctions.BuiltIn {
        TypeFunction(String header, byte returnType, String entry) {
            super("Types", header, returnType, entry);
        }
    }

    /**
     * A Maths function of one number.
     */
    abstract static class MathsFunction extends YASSPredefinedFunctions.BuiltIn {
        /**
         * Supplied by each subclass, such as Math::sin. The result is wrapped without further
         * checks, so square_root of -1 yields NaN.
         */
        private final DoubleUnaryOperator operation;

        MathsFunction(String header, String entry, DoubleUnaryOperator operation) {
            super("Maths", header, YASSByteCodes.NUMBER_TYPE, entry);
            this.operation = operation;
        }

        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) throws ZPERuntimeException {
            return new ZPENumber(operation.applyAsDouble(num(p, 0)));
        }
    }

    /**
     * A Statistics function of a list of numbers. An empty list raises an error.
     */
    abstract static class StatisticsFunction extends YASSPredefinedFunctions.BuiltIn {
        private final ToDoubleFunction<double[]> operation;

        StatisticsFunction(String header, String entry, ToDoubleFunction<double[]> operation) {
            super("Statistics", header, YASSByteCodes.NUMBER_TYPE, entry + " An empty list raises an error.");
            this.operation = operation;
        }

        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) throws ZPERuntimeException {
            ZPEList l = list(p, 0);
            // The emptiness check runs before the array is built, so no operation is handed an
            // empty array, and the lambdas below can read v[0] without a guard.
            if (l.isEmpty()) {
                throw new ZPERuntimeException("The function " + name() + " needs a list with at least one number.");
            }
            double[] values = new double[l.size()];
            for (int i = 0; i < values.length; i++) {
                // Each item must be a ZPENumber. The first item that is not one stops the call
                // with an error naming argument 1.
                if (!(l.get(i) instanceof ZPENumber)) {
                    throw new IncorrectDataTypeException("list of numbers", name(), "1");
                }
                values[i] = ((ZPENumber) l.get(i)).doubleValue();
            }
            return new ZPENumber(operation.applyAsDouble(values));
        }

        /**
         * Sorts a copy so the caller's array keeps list order, which get_mode needs to break ties.
         * Arrays.sort on doubles puts NaN after every number.
         */
        static double[] sorted(double[] values) {
            double[] s = values.clone();
            Arrays.sort(s);
            return s;
        }
    }

    public static class type_Command extends TypeFunction {
        public type_Command() {
            super("type ($value)", YASSByteCodes.STRING_TYPE,
                    "Returns the type of $value: string, number, boolean, list, associative_array, function, null or object.");
        }

        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) throws ZPERuntimeException {
            return new ZPEString(YASSPredefinedFunctions.typeOf(arg(p, 0)));
        }
    }

    public static class value_Command extends TypeFunction {
        public value_Command() {
            super("value ($text)", YASSByteCodes.NUMBER_TYPE, "Returns the number written in $text, such as 42 for \"42\".");
        }

        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) throws ZPERuntimeException {
            return new ZPENumber(num(p, 0));
        }
    }

    public static class integer_to_character_Command extends TypeFunction {
        public integer_to_character_Command() {
            super("integer_to_character ($number)", YASSByteCodes.STRING_TYPE, "Returns the character with the character code $number, such as A for 65.");
        }

        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) throws ZPERuntimeException {
            // The number is truncated to an int and read as a Unicode code point, so 65.9 gives A.
            // A code point above U+FFFF yields a two-char surrogate pair.
            return new ZPEString(Character.toString((int) num(p, 0)));
        }
    }

    public static class character_to_integer_Command extends TypeFunction {
        public character_to_integer_Command() {
            super("character_to_integer ($character)", YASSByteCodes.NUMBER_TYPE, "Returns the character code of the first character of $character, such as 65 for A.");
        }

        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) throws ZPERuntimeException {
            String s = text(p, 0);
            // Checked here because codePointAt throws on an empty string. codePointAt(0) reads a
            // whole surrogate pair, so a character beyond U+FFFF gives its full code point rather
            // than its first half.
            if (s.isEmpty()) {
                throw new ZPERuntimeException("The function character_to_integer needs a character.");
            }
            return new ZPENumber(s.codePointAt(0));
        }
    }

    public static class serialise_Command extends TypeFunction {
        public serialise_Command() {
            super("serialise ($object)", YASSByteCodes.STRING_TYPE,
                    "Returns the properties of $object as text, which deserialise turns back into an object.");
        }

        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) throws ZPERuntimeException {
            if (!(arg(p, 0) instanceof ZPEObject)) {
                throw new IncorrectDataTypeException("object", name(), "1");
            }
            ZPEObject o = (ZPEObject) p[0];
            // Stores only the object's name and each property under its name as a ZPEVariable.
            // These two parts are all that deserialise uses to rebuild the object.
            SerialisableObject s = new SerialisableObject();
            s.name = o.getName();
            for (Object property : o.getProperties()) {
                s.pushVariable(property.toString(), new ZPEVariable(property.toString(), o.getProperty(property.toString())));
            }
            try {
                // The bytes from HelperFunctions.toByteArray are Base64-encoded so the result is
                // plain text. An IOException there becomes a runtime error carrying its message.
                return new ZPEString(Base64.getEncoder().encodeToString(HelperFunctions.toByteArray(s)));
            } catch (IOException e) {
                throw new ZPERuntimeException("The function serialise could not serialise the object: " + e.getMessage());
            }
        }
    }

    public static class deserialise_Command extends TypeFunction {
        public deserialise_Command() {
            super("deserialise ($text)", YASSByteCodes.MIXED_TYPE, "Returns the object that serialise turned into $text.");
        }

        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) throws ZPERuntimeException {
            // Reverses serialise. Text that is not Base64 raises IllegalArgumentException, bytes
            // that are not a serialised stream raise IOException, and an object of another class
            // raises ClassCastException. Each of these becomes the same runtime error.
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text(p, 0))))) {
                SerialisableObject s = (SerialisableObject) in.readObject();
                // Builds a new object with the stored name, then copies each stored variable back
                // as a property.
                ZPEObject o = new ZPEObject(rt, null, s.name);
                for (ZPEVariable v : s.variables.values()) {
                    o.setProperty(v.name, v.value);
                }
                return o;
            } catch (IOException | ClassNotFoundException | ClassCastException | IllegalArgumentException e) {
                throw new ZPERuntimeException("The function deserialise was not given a serialised object: " + e.getMessage());
            }
        }
    }

    public static class sine_Command extends MathsFunction {
        public sine_Command() {
            super("sine ($x)", "Returns the sine of $x radians.", Math::sin);
        }
    }

    public static class cosine_Command extends MathsFunction {
        public cosine_Command() {
            super("cosine ($x)", "Returns the cosine of $x radians.", Math::cos);
        }
    }

    public static class tangent_Command extends MathsFunction {
        public tangent_Command() {
            super("tangent ($x)", "Returns the tangent of $x radians.", Math::tan);
        }
    }

    public static class absolute_value_Command extends MathsFunction {
        public absolute_value_Command() {
            super("absolute_value ($x)", "Returns $x without its sign.", Math::abs);
        }
    }

    public static class square_root_Command extends MathsFunction {
        public square_root_Command() {
            super("square_root ($x)", "Returns the square root of $x.", Math::sqrt);
        }
    }

    public static class cube_root_Command extends MathsFunction {
        public cube_root_Command() {
            super("cube_root ($x)", "Returns the cube root of $x.", Math::cbrt);
        }
    }

    public static class floor_Command extends MathsFunction {
        public floor_Command() {
            super("floor ($x)", "Returns the largest whole number not above $x.", Math::floor);
        }
    }

    public static class ceiling_Command extends MathsFunction {
        public ceiling_Command() {
            super("ceiling ($x)", "Returns the smallest whole number not below $x.", Math::ceil);
        }
    }

    public static class get_minimum_Command extends StatisticsFunction {
        public get_minimum_Command() {
            // After sorting, index 0 holds the smallest value and v.length - 1 the largest.
            super("get_minimum ($list)", "Returns the smallest number of $list.", v -> sorted(v)[0]);
        }
    }

    public static class get_maximum_Command extends StatisticsFunction {
        public get_maximum_Command() {
            super("get_maximum ($list)", "Returns the largest number of $list.", v -> sorted(v)[v.length - 1]);
        }
    }

    public static class get_mean_Command extends StatisticsFunction {
        public get_mean_Command() {
            // Divides the sum by the count, so [1, 2, 4] gives 7 / 3, about 2.33.
            super("get_mean ($list)", "Returns the mean (average) of the numbers of $list.", v -> Arrays.stream(v).sum() / v.length);
        }
    }

    public static class get_median_Command extends StatisticsFunction {
        public get_median_Command() {
            // For an odd count both indexes land on the same value, and for an even count they
            // straddle the middle. With 5 items both indexes are 2. [4, 1, 3, 2] sorts to [1, 2,
            // 3, 4], uses indexes 1 and 2, and gives (2 + 3) / 2 = 2.5.
            super("get_median ($list)", "Returns the middle number of $list once sorted (the mean of the two middle ones for an even count).",
                    v -> (sorted(v)[(v.length - 1) / 2] + sorted(v)[v.length / 2]) / 2);
        }
    }

    public static class get_mode_Command extends StatisticsFunction {
        public get_mode_Command() {
            super("get_mode ($list)", "Returns the most frequent number of $list (the first one in the list on a tie).", v -> {
                double mode = v[0];
                long best = 0;
                for (double x : v) {
                    long count = Arrays.stream(v).filter(y -> y == x).count();
                    // Only a strictly higher count replaces the mode, so the earliest value to
                    // reach the top count wins: [2, 3, 3, 2] gives 2. Each value is counted across
                    // the whole array, so the work grows with the square of the list's size.
                    if (count > best) {
                        mode = x;
                        best = count;
                    }
                }
                return mode;
            });
        }
    }
}
