/*
 * Prepares the interpreter's on-disk configuration at startup and copies it into the static fields
 * of RunningInstance. loadSettings is the entry point. It first calls
 * makeConfigurationDirectories, which creates any absent directories and writes default
 * properties, settings, constants and alias files, so the reads that follow normally find
 * something to load. loadProperties then reads the main properties, aliases and constants and
 * caches them in RunningInstance, after which loadSettings turns each option into a typed field,
 * may offer to compile the standard library, and may compile an auto-prepend script. Most I/O
 * failures are logged or swallowed rather than thrown, so startup carries on with defaults or
 * nulls.
 */
package solnotra.zpe.core;

import solnotra.HelperFunctions;
import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEMap;
import solnotra.zpe.types.ZPENumber;
import solnotra.zpe.types.ZPEString;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * This class is responsible for reading and creating the startup settings files
 */
class ZPEStartup
{

    /**
     * Loads the properties.
     *
     * @return The main properties, or null if they could not be read
     */
    static Properties loadProperties()
    {
        // Once the main properties are cached, the method returns at once, so aliases and
        // constants are read only by calls that get past this check; while MAIN_PROPERTIES stays
        // null, each call reads all three sources again.
        if (RunningInstance.MAIN_PROPERTIES != null)
        {
            return RunningInstance.MAIN_PROPERTIES;
        }

        final String filename = RunningInstance.CONFIGURATION_PATH;

        // Each source is read in its own try block so that a failure in one does not stop the
        // others; if this read throws, MAIN_PROPERTIES keeps its null value and the method returns
        // null, which loadSettings treats as nothing to apply.
        try
        {
            RunningInstance.MAIN_PROPERTIES = HelperFunctions.readProperties(filename);
        }
        catch (final Exception e)
        {
        }

        try
        {
            // This is the same file that writeDefaultAliases creates, mapping alternative function
            // names to built-in names.
            RunningInstance.INTERNAL_ALIASES = HelperFunctions.readProperties(RunningInstance.INSTALL_PATH + "/aliases.properties");
        }
        catch (final Exception e)
        {
        }

        try
        {
            // readConstants handles its own I/O and JSON errors, so only a ZPERuntimeException
            // reaches the catch below, and then CONSTANTS keeps its previous value.
            RunningInstance.CONSTANTS = readConstants();
        }
        catch (final ZPERuntimeException ex)
        {
        }

        return RunningInstance.MAIN_PROPERTIES;
    }

    /**
     * Reads the ZPE constants from the json file.
     *
     * @return A map of constants
     */
    static Map<String, YASSCompiler.CompilerConstant> readConstants() throws ZPERuntimeException
    {
        final ZenithJSONParser parser = new ZenithJSONParser();
        final Map<String, YASSCompiler.CompilerConstant> constants = new HashMap<>();
        try
        {
            // A missing constants file is not an error; the returned map then holds only the four
            // version entries added at the end.
            if (new File(RunningInstance.INSTALL_PATH + "/constants.json").exists())
            {
                // The decoded document must be a JSON object whose values are themselves objects
                // with "value" and "type" keys, the shape createConst produces.
                final ZPEMap readFile = (ZPEMap) parser.jsonDecode(HelperFunctions.readFileAsString(RunningInstance.INSTALL_PATH + "/constants.json"),false);

                for (final ZPEType key : readFile.keySet())
                {
                    final ZPEMap value = (ZPEMap) readFile.get(key);

                    // The value is kept as text and the type text is parsed to an int, then
                    // narrowed to a byte by the cast, which keeps only the low 8 bits, so 300
                    // becomes 44.
                    constants.put(key.toString(), new YASSCompiler.CompilerConstant(value.get(new ZPEString("value")).toString(), (byte) HelperFunctions.stringToInteger(value.get(new ZPEString("type")).toString())));
                }
            }
        }
        catch (final IOException e)
        {
            // An unreadable file is only logged; because the failure comes before the loop, no
            // entries from the file are added.
            ZPE.log(e.getMessage());
        }
        catch (final MalformedJSONException e)
        {
            // Malformed JSON is both logged and shown to the user, and the method still returns
            // the version entries added below.
            ZPE.log(e.getMessage());
            ZPE.printError(e.getMessage());
        }

        // The version entries are put after the file entries, so any key of the same name in
        // constants.json is overwritten here.
        constants.put("ZPE_VERSION_MAJOR", new YASSCompiler.CompilerConstant("1.13", YASSByteCodes.STRING));
        constants.put("ZPE_VERSION_MINOR", new YASSCompiler.CompilerConstant("6", YASSByteCodes.STRING));
        constants.put("ZPE_VERSION_BUILD", new YASSCompiler.CompilerConstant(ZPE.getBuildVersion() + "", YASSByteCodes.STRING));
        constants.put("ZPE_CLI_VERSION", new YASSCompiler.CompilerConstant("1.8.1", YASSByteCodes.STRING));
        return constants;
    }

    /**
     * Creates the default settings file.
     */
    static void createDefaultSettingsFile()
    {
        // Builds a fresh settings object with two values from generateRandomWord(256) and stores
        // it with Java object serialization at BASE_SETTINGS_PATH.
        final ZPESettingsFile settingsFile = new ZPESettingsFile();

        settingsFile.serialID = ZPEHelperFunctions.generateRandomWord(256);
        settingsFile.uniqueID = ZPEHelperFunctions.generateRandomWord(256);

        // try-with-resources closes the object stream and then the file stream, in reverse order
        // of opening, even when writeObject throws.
        try (final FileOutputStream fileOutput = new FileOutputStream(RunningInstance.BASE_SETTINGS_PATH);
             final ObjectOutputStream oos = new ObjectOutputStream(fileOutput))
        {
            oos.writeObject(settingsFile);
        }
        catch (final IOException e)
        {
            // A write failure is only logged; if the file was never created,
            // makeConfigurationDirectories calls this method again on the next startup.
            ZPE.log(e.getMessage());
        }
    }

    /**
     * Creates a constant definition
     *
     * @param value The value
     * @param type  The type of the const.
     * @return The constant definition
     */
    private static ZPEMap createConst(final ZPEType value, final byte type)
    {
        // Produces the {"value": ..., "type": ...} entry that readConstants reads back, where
        // "value" is read with toString and "type" is parsed as an integer.
        final ZPEMap output = new ZPEMap();
        output.put(new ZPEString("value"), value);
        output.put(new ZPEString("type"), new ZPENumber(type));

        return output;
    }

    /**
     * Writes the default set of ZPE constants to the json file.
     */
    static void writeDefaultConstants()
    {
        // Every value is stored as text, not as a number, and the byte code beside it tells the
        // compiler how to treat that text once readConstants has loaded it.
        final ZPEMap constants_list = new ZPEMap();

        constants_list.put(new ZPEString("EPSILON"), createConst(new ZPEString("2.220446049250313E-16"), YASSByteCodes.DOUBLE));
        constants_list.put(new ZPEString("PI"), createConst(new ZPEString("3.141592653589793"), YASSByteCodes.DOUBLE));
        constants_list.put(new ZPEString("PLANCK"), createConst(new ZPEString("6.62606957E-34"), YASSByteCodes.DOUBLE));
        constants_list.put(new ZPEString("LIGHT_SPEED"), createConst(new ZPEString("2.99792458E8"), YASSByteCodes.DOUBLE));
        constants_list.put(new ZPEString("COULOMB_CONSTANT"), createConst(new ZPEString("8.987551787E9"), YASSByteCodes.DOUBLE));
        constants_list.put(new ZPEString("EULER_NUMBER"), createConst(new ZPEString("2.7182818285"), YASSByteCodes.DOUBLE));
        constants_list.put(new ZPEString("GRAVITATIONAL_CONSTANT"), createConst(new ZPEString("6.67408E-11"), YASSByteCodes.DOUBLE));
        constants_list.put(new ZPEString("ATOMIC_MASS"), createConst(new ZPEString("1.6605390666E-27"), YASSByteCodes.DOUBLE));
        constants_list.put(new ZPEString("GOLDEN_RATIO"), createConst(new ZPEString("1.618033988749895"), YASSByteCodes.DOUBLE));

        // Integer.MAX_VALUE is written as the text 2147483647 and typed as an INT constant.
        constants_list.put(new ZPEString("INFINITY"), createConst(new ZPEString(Integer.MAX_VALUE + ""), YASSByteCodes.INT));

        // The whole map is encoded into a single JSON string before anything is written, so an
        // encoding problem cannot leave a half-written file.
        final ZenithJSONParser parser = new ZenithJSONParser();
        final String content = parser.jsonEncode(constants_list);
        try
        {
            HelperFunctions.writeFile(RunningInstance.INSTALL_PATH + "/constants.json", content, false);
        }
        catch (final IOException e)
        {
            // The failure goes only to standard error; the file stays absent, so
            // makeConfigurationDirectories tries to write it again on the next start.
            System.err.println("Could not write default constants.");
        }
    }

    /**
     * Writes the default set of aliases for built in functions in ZPE.
     */
    static void writeDefaultAliases()
    {
        // Each key is an alternative name and its value the built-in function it stands for;
        // several keys can share one target, such as min and get_min, which both map to
        // get_minimum.
        final Properties aliases = new Properties();

        aliases.put("bye_bye", "exit");

        aliases.put("new_line", "std_new_line");
        aliases.put("print_error", "std_err");
        aliases.put("echo", "std_out");
        aliases.put("get_input", "std_in");
        aliases.put("input", "std_in");

        aliases.put("get_type", "type");
        aliases.put("deserialize", "deserialise");

        aliases.put("sin", "sine");
        aliases.put("cos", "cosine");
        aliases.put("tan", "tangent");

        aliases.put("abs", "absolute_value");
        aliases.put("sqrt", "square_root");
        aliases.put("cbrt", "cube_root");

        aliases.put("flr", "floor");
        aliases.put("pessimistic", "floor");
        aliases.put("ceil", "ceiling");
        aliases.put("optimistic", "ceiling");

        aliases.put("int", "value");
        aliases.put("int_to_char", "integer_to_character");
        aliases.put("char_to_int", "character_to_integer");

        aliases.put("get_char_at", "string_get_character_at");
        aliases.put("char_at", "string_get_character_at");
        aliases.put("str_len", "string_get_length");
        aliases.put("str_contains", "string_contains");
        aliases.put("str_split", "string_split");
        aliases.put("str_splice", "string_splice");
        aliases.put("str_divide", "string_divide");
        aliases.put("str_find", "string_find_occurrences");
        aliases.put("str_substring", "string_substring");

        aliases.put("str_lcase", "string_to_lowercase");
        aliases.put("str_ucase", "string_to_uppercase");

        aliases.put("str_replace", "string_replace");
        aliases.put("str_starts_with", "string_starts_with");
        aliases.put("str_ends_with", "string_ends_with");
        aliases.put("str_cut", "string_cut");
        aliases.put("str_trim", "string_trim");
        aliases.put("str_trim_start", "string_trim_start");
        aliases.put("str_trim_end", "string_trim_end");
        aliases.put("str_matches", "string_matches");
        aliases.put("str_to_date", "string_to_date");
        aliases.put("str_is_numeric", "string_is_numeric");
        aliases.put("is_numeric", "string_is_numeric");
        aliases.put("str_concatenate", "string_concatenate");
        aliases.put("str_is_lcase", "string_is_lowercase");
        aliases.put("str_is_ucase", "string_is_uppercase");

        aliases.put("str_text_compare", "string_text_compare");

        aliases.put("say", "speak");

        aliases.put("direxists", "directory_exists");
        aliases.put("dir_list", "directory_list_files");
        aliases.put("mkdir", "directory_create");

        aliases.put("fexists", "file_exists");
        aliases.put("fsize", "file_size");
        aliases.put("fname", "file_get_name");
        aliases.put("fopen", "file_open");
        aliases.put("fcopy", "file_copy");
        aliases.put("fdelete", "file_delete");

        aliases.put("list_add", "list_add_element");
        aliases.put("list_remove", "list_remove_element");
        aliases.put("list_get_at", "list_get_at_index");
        aliases.put("list_index_of", "list_get_index_of");
        aliases.put("list_insert_at", "list_insert_at_index");
        aliases.put("list_set_at", "list_set_at_index");
        aliases.put("array_get_data_type", "list_get_data_type");
        aliases.put("pop", "list_pop");
        aliases.put("list_to_associative_array", "list_to_map");

        aliases.put("associative_array_get", "map_get");
        aliases.put("associative_array_remove", "map_remove");
        aliases.put("associative_array_put", "map_put");
        aliases.put("associative_array_contains", "map_contains");
        aliases.put("associative_array_get_keys", "map_get_keys");
        aliases.put("associative_array_flip", "map_flip");
        aliases.put("associative_array_create_ordered", "map_create_ordered");

        aliases.put("get_min", "get_minimum");
        aliases.put("min", "get_minimum");

        aliases.put("get_max", "get_maximum");
        aliases.put("max", "get_maximum");

        aliases.put("mean", "get_mean");
        aliases.put("get_average", "get_mean");
        aliases.put("average", "get_mean");

        aliases.put("mode", "get_mode");

        aliases.put("median", "get_median");

        aliases.put("to_json", "json_encode");
        aliases.put("parse_csv", "csv_decode");
        aliases.put("parse_json", "json_decode");
        aliases.put("parse_xml", "xml_decode");

        try
        {
            // These aliases are saved to the path that loadProperties reads into INTERNAL_ALIASES;
            // a save failure is reported to the user and nothing is thrown.
            HelperFunctions.saveProperties(aliases, RunningInstance.INSTALL_PATH + "/aliases.properties", "This is a list of internal function aliases.");
        }
        catch (final Exception ex)
        {
            ZPE.printError("Aliases could not be saved correctly.");
        }
    }

    /**
     * Writes out the default properties
     */
    static void writeDefaultProperties()
    {
        final Properties prop = new Properties();
        // File.mkdirs returns false when the directory already exists as well as when creation
        // fails, so the log line below can appear even though INSTALL_PATH is present.
        final File f = new File(RunningInstance.INSTALL_PATH);

        System.out.println("Creating directory " + RunningInstance.INSTALL_PATH + ".");

        if (!f.mkdirs())
        {
            ZPE.log("Properties folders could not be created in ZPEStartup");
        }

        System.out.println("No properties file found. Setting to defaults.");

        prop.setProperty("ALLOW_COMPILER_INCLUDES", "true");
        prop.setProperty("SHOW_COMPILE_COMPLETE_MESSAGE", "false");
        prop.setProperty("ERROR_LEVEL", "2");

        // The "-" stored for PERMISSION_LEVEL means no locked level; loadSettings locks the
        // permission level only when this key holds some other value.
        prop.setProperty("DEFAULT_PERMISSION_LEVEL", "3");
        prop.setProperty("PERMISSION_LEVEL", "-");

        prop.setProperty("CASE_INSENSITIVE_COMPILE", "false");
        prop.setProperty("SHORT_CIRCUIT_EVALUATION", "true");
        prop.setProperty("FORCE_CLI_COLOUR", "false");

        // This is a semicolon-separated list; String.split drops trailing empty strings, so the
        // final ";" adds no empty name and loadSettings gets three entries.
        prop.setProperty("DISABLED_FUNCTIONS", "shutdown;get_unique_id;update_zpe;");

        prop.setProperty("SERVER_AUTO_UPDATE", "false");
        prop.setProperty("SERVER_MESSAGE", "Welcome to ZPE Remote.");
        prop.setProperty("ALLOW_SERVER_COMMANDS", "true");

        prop.setProperty("USE_CAMEL_CASE", "false");
        prop.setProperty("INDEX_SAFETY", "false");
        prop.setProperty("USE_SHORT_IFS", "true");

        prop.setProperty("OPTION_BASE_1", "false");
        prop.setProperty("ALLOW_UNBOUND_VARIABLES", "true");

        // The document root is derived from the user's home directory at the moment the defaults
        // are written, so it is stored as an absolute path.
        prop.setProperty("DOCUMENT_ROOT", System.getProperty("user.home") + "/public_html/");

        prop.setProperty("ONLINE_PATH", "https://online.zpe.example");
        prop.setProperty("ZULE_PATH", "https://zpe.example/zule");
        prop.setProperty("UPDATE_PATH", "https://www.zpe-home.example/projects/zpe/version.php?verbose=true");

        prop.setProperty("USE_FILE_SANDBOX", "false");

        // "-" disables the auto-prepend step in loadSettings; any other value is taken as the path
        // to a script.
        prop.setProperty("AUTO_PREPEND_PATH", "-");
        prop.setProperty("REQUIRE_EXPLICIT_VARIABLE_DECLARATION", "false");
        prop.setProperty("ALWAYS_BEAUTIFY_OUTPUT", "false");

        prop.setProperty("USE_ZPEC", "false");
        prop.setProperty("ALWAYS_BEAUTIFY_OUTPUT", "false");

        prop.setProperty("CHATGPT_URL", "https://api.openai.com/v1/chat/completions");
        prop.setProperty("CHATGPT_KEY", "");
        prop.setProperty("CHATGPT_MODEL", "gpt-4o-mini");

        try
        {
            // The defaults go to CONFIGURATION_PATH, the same file loadProperties reads back, so
            // on first run they are written just before loadSettings reads them.
            HelperFunctions.saveProperties(prop, RunningInstance.CONFIGURATION_PATH, "This is a list of ZPE properties and can be modified to change ZPE settings.");
        }
        catch (final Exception ex)
        {
            ZPE.log(ex.getMessage());
            ZPE.printError("Startup properties could not be saved correctly.");
        }
    }

    /**
     * Loads the settings
     */
    static void loadSettings()
    {
        // Directories and default files must exist before properties are read, or a first run
        // would find no configuration and loadProperties would return null.
        makeConfigurationDirectories();

        final Properties main_properties = loadProperties();

        // With no readable main properties, none of the fields below are set and RunningInstance
        // keeps whatever values it already holds.
        if (main_properties == null)
        {
            return;
        }

        // A flag is true only when its text equals "true" exactly and with the same case, so
        // "TRUE" or "yes" gives false.
        RunningInstance.ALLOW_COMPILER_INCLUDES = main_properties.getProperty("ALLOW_COMPILER_INCLUDES", "true").equals("true");
        RunningInstance.SHOW_COMPILE_COMPLETE_MESSAGE = main_properties.getProperty("SHOW_COMPILE_COMPLETE_MESSAGE", "false").equals("true");
        RunningInstance.ERROR_LEVEL = HelperFunctions.stringToInteger(main_properties.getProperty("ERROR_LEVEL", "2"));

        // The empty default means a missing key gives false, which is the same result as the
        // default file's "false".
        RunningInstance.CASE_INSENSITIVE = main_properties.getProperty("CASE_INSENSITIVE_COMPILE", "").equals("true");

        RunningInstance.USE_COLOR = main_properties.getProperty("FORCE_CLI_COLOUR", "false").equals("true");
        // Because the default text is empty when a key is missing, split returns a one-element
        // array holding an empty string rather than an empty array; DISABLED_OBJECTS is not in the
        // default file, so this is its usual result.
        RunningInstance.DISABLED_COMMANDS = main_properties.getProperty("DISABLED_FUNCTIONS", "").split(";");
        RunningInstance.DISABLED_OBJECTS = main_properties.getProperty("DISABLED_OBJECTS", "").split(";");
        RunningInstance.INDEX_SAFETY = main_properties.getProperty("INDEX_SAFETY", "false").equals("true");
        RunningInstance.USE_SHORT_IFS = main_properties.getProperty("USE_SHORT_IFS", "true").equals("true");

        RunningInstance.DOCUMENT_ROOT = main_properties.getProperty("DOCUMENT_ROOT", System.getProperty("user.home") + "/public_html/");
        // The default permission level is set here and may be replaced by PERMISSION_LEVEL below.
        RunningInstance.USER_DEFINED_PERMISSION_LEVEL = HelperFunctions.stringToInteger(main_properties.getProperty("DEFAULT_PERMISSION_LEVEL", "3"));

        RunningInstance.SERVER_AUTO_UPDATE = main_properties.getProperty("SERVER_AUTO_UPDATE", "false").equals("true");
        RunningInstance.SERVER_MESSAGE = main_properties.getProperty("SERVER_MESSAGE", "Welcome to ZPE Remote.");
        RunningInstance.ALLOW_SERVER_COMMANDS = main_properties.getProperty("ALLOW_SERVER_COMMANDS", "true").equals("true");
        RunningInstance.USE_CAMEL_CASE = main_properties.getProperty("USE_CAMEL_CASE", "false").equals("true");
        RunningInstance.OPTION_BASE_1 = main_properties.getProperty("OPTION_BASE_1", "false").equals("true");
        RunningInstance.ALLOW_UNBOUND_VARIABLES = main_properties.getProperty("ALLOW_UNBOUND_VARIABLES", "true").equals("true");

        // GUI_START is not written by writeDefaultProperties, so it is 0 unless a user adds the
        // key.
        RunningInstance.GUI_START = HelperFunctions.stringToInteger(main_properties.getProperty("GUI_START", "0"));

        RunningInstance.ONLINE_PATH = main_properties.getProperty("ONLINE_PATH", "https://online.zpe.example");
        RunningInstance.ZULE_PATH = main_properties.getProperty("ZULE_PATH", "https://zpe.example/zule");
        RunningInstance.UPDATE_PATH = main_properties.getProperty("UPDATE_PATH", "https://www.zpe-home.example/projects/zpe/version.php?verbose=true");
        RunningInstance.USE_FILE_SANDBOX = main_properties.getProperty("USE_FILE_SANDBOX", "false").equals("true");
        RunningInstance.USE_ZPEC = main_properties.getProperty("USE_ZPEC", "false").equals("true");
        RunningInstance.REQUIRE_EXPLICIT_VARIABLE_DECLARATION = main_properties.getProperty("REQUIRE_EXPLICIT_VARIABLE_DECLARATION", "false").equals("true");
        RunningInstance.ALWAYS_BEAUTIFY_OUTPUT = main_properties.getProperty("ALWAYS_BEAUTIFY_OUTPUT", "false").equals("true");

        // These three keys have null defaults, so a key missing from the file leaves the matching
        // field null.
        RunningInstance.CHATGPT_URL = main_properties.getProperty("CHATGPT_URL", null);
        RunningInstance.CHATGPT_KEY = main_properties.getProperty("CHATGPT_KEY", null);
        RunningInstance.CHATGPT_MODEL = main_properties.getProperty("CHATGPT_MODEL", null);

        // Any value other than "-" replaces the level and locks it; for example PERMISSION_LEVEL=1
        // gives level 1 with PERMISSION_LEVEL_LOCKED set to true.
        if (!main_properties.getProperty("PERMISSION_LEVEL", "-").equals("-"))
        {
            RunningInstance.USER_DEFINED_PERMISSION_LEVEL = HelperFunctions.stringToInteger(main_properties.getProperty("PERMISSION_LEVEL", "3"));
            RunningInstance.PERMISSION_LEVEL_LOCKED = true;
        }

        // Open the message file
        if (RunningInstance.SERVER_MESSAGE.startsWith("file//"))
        {
            // The text after the six-character "file//" prefix is appended to INSTALL_PATH, so
            // "file///motd.txt" reads INSTALL_PATH + "/motd.txt"; if that file is absent,
            // SERVER_MESSAGE keeps the literal "file//" text.
            final String messagePath = RunningInstance.INSTALL_PATH + RunningInstance.SERVER_MESSAGE.substring(6);
            final File messageFile = new File(new File(messagePath).getAbsolutePath());
            if (messageFile.exists())
            {
                try
                {
                    RunningInstance.SERVER_MESSAGE = HelperFunctions.readFileAsString(messagePath);
                }
                catch (final Exception e)
                {
                    // A read error falls back to the default welcome text rather than leaving the
                    // "file//" reference in place.
                    RunningInstance.SERVER_MESSAGE = "Welcome to ZPE Remote.";
                }
            }
        }

        // If the zpe standard library is not installed, ask and then compile it.
        if (main_properties.getProperty("HAS_INSTALLED_LIBRARY", "false").equals("false") && !new File(RunningInstance.LIBRARY_IMPORT_DIRECTORY + "stdLib.yex").exists())
        {
            try
            {
                // The flag is set before asking, so the user is asked once whatever they answer;
                // only an exact "y" starts the compile.
                main_properties.setProperty("HAS_INSTALLED_LIBRARY", "true");
                if (ZPE.readLine("Would you like to add the standard library to the install?").equals("y"))
                {
                    // main_properties is the same object cached in
                    // RunningInstance.MAIN_PROPERTIES, so this flag change is visible there before
                    // the save below persists it.
                    ZPEKit.compile(HelperFunctions.getResource("/files/stdLib.yas"), RunningInstance.LIBRARY_IMPORT_DIRECTORY + "stdLib.yex", "stdLib", "Sam Author", false);
                }
            }
            catch (final Exception err)
            {
                // A failed compile also marks the library as handled, so the prompt is not
                // repeated on later starts.
                main_properties.setProperty("HAS_INSTALLED_LIBRARY", "true");
                System.err.println("Standard Library could not be compiled.");
            }

            try
            {
                // The whole properties object is written back, so any values read from the file
                // are saved again together with the new flag.
                HelperFunctions.saveProperties(main_properties, RunningInstance.CONFIGURATION_PATH, "This is a list of ZPE properties and can be modified to change ZPE settings.");
            }
            catch (final Exception ex)
            {
                ZPE.printError("Startup properties could not be saved correctly.");
            }
        }

        if (!main_properties.getProperty("AUTO_PREPEND_PATH", "-").equals("-"))
        {
            // The path is used as written, not relative to INSTALL_PATH, and a path that does not
            // exist is skipped without any message.
            final File prepend = new File(main_properties.getProperty("AUTO_PREPEND_PATH", "-"));

            if (prepend.exists())
            {
                try
                {
                    // AUTO_PREPEND is first set to an empty tree, so if compiling throws, the
                    // catch leaves that empty tree in place rather than an older value.
                    RunningInstance.AUTO_PREPEND = new IAST();
                    final YASSCompiler compiler = new YASSCompiler();
                    final IAST temp = compiler.compile(HelperFunctions.readFileAsString(prepend.getAbsolutePath()));

                    // Drop the prepended file's main/start entry point
                    IAST current = temp.next;
                    while (current.next != null)
                    {
                        // Only the first function node whose id is main or start is unlinked;
                        // later matches stay in the prepended tree.
                        if (current.next.type == YASSByteCodes.FUNCTION && (current.next.id.equals("main") || current.next.id.equals("start")))
                        {
                            current.next = current.next.next;
                            break;
                        }

                        current = current.next;
                    }

                    // The tree is published only after the entry point has been removed, so
                    // callers never see the main or start function of the prepended script.
                    RunningInstance.AUTO_PREPEND = temp;
                }
                catch (final Exception err)
                {
                    System.err.println("File " + RunningInstance.INSTALL_PATH + "/prepend.yass could not be successfully prepended.");
                }
            }
        }
    }

    /**
     * This creates the relevant directories for ZPE to run in
     */
    static void makeConfigurationDirectories()
    {
        final File installPath = new File(RunningInstance.INSTALL_PATH);
        // Each directory is created only when absent, and a failure is only logged, so the
        // remaining directories and files are still attempted.
        if (!installPath.exists())
        {
            if (!installPath.mkdirs())
            {
                ZPE.log("Could not make the install path directory");
            }
        }

        final File libs = new File(RunningInstance.LIBRARY_IMPORT_DIRECTORY);
        if (!libs.exists())
        {
            if (!libs.mkdirs())
            {
                ZPE.log("Could not make the libs directory");
            }
        }

        final File transpilers = new File(RunningInstance.TRANSPILERS_DIRECTORY);
        if (!transpilers.exists())
        {
            if (!transpilers.mkdirs())
            {
                ZPE.log("Could not make the converts import directory");
            }
        }

        final File sandbox = new File(RunningInstance.SANDBOX_DIR);
        if (!sandbox.exists())
        {
            if (!sandbox.mkdirs())
            {
                ZPE.log("Could not make the sandbox directory");
            }
        }

        final File plugins = new File(RunningInstance.PLUGIN_DIRECTORY);
        if (!plugins.exists())
        {
            if (!plugins.mkdirs())
            {
                ZPE.log("Could not make the plugins directory");
            }
        }

        // The configuration, settings, constants and alias files are written only when absent, so
        // a user's edits are never replaced by defaults.
        final File config = new File(RunningInstance.CONFIGURATION_PATH);
        if (!config.exists())
        {
            writeDefaultProperties();
        }

        final File baseSettings = new File(RunningInstance.BASE_SETTINGS_PATH);
        if (!baseSettings.exists())
        {
            createDefaultSettingsFile();
        }

        final File constants = new File(RunningInstance.INSTALL_PATH + "/constants.json");
        if (!constants.exists())
        {
            writeDefaultConstants();
        }

        final File aliases = new File(RunningInstance.INSTALL_PATH + "/aliases.properties");
        if (!aliases.exists())
        {
            writeDefaultAliases();
        }

        // The result of mkdirs is ignored here, so a cache directory that cannot be created
        // produces no log message.
        final File cache = new File(RunningInstance.getCacheDirectory());

        if (!cache.exists())
        {
            cache.mkdirs();
        }
    }
}
