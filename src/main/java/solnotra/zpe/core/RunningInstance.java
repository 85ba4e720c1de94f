/*
 * Holds process-wide interpreter configuration and runtime handles as mutable static fields. Code
 * in the package reads and writes them directly, while code elsewhere uses the public getters and
 * setters. Paths are fixed when the class loads, most under a zpe folder in the user's home
 * directory, and the working-directory paths come from resolving an empty File. Several handles
 * start as null and must be assigned before use, such as the main properties, the built-in tables,
 * the Windows helper and the console frame; setProp, for example, needs MAIN_PROPERTIES in place.
 * Startup creates the Windows helper only on Windows.
 */
package solnotra.zpe.core;

import solnotra.HelperFunctions;
import solnotra.zpe.os.windows.Windows;

import java.io.File;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JFrame;

/**
 * A class to manage and store properties and handlers for all running ZPE instances.
 */
public class RunningInstance {

  public static final String TAB = "  ";
  /**
   * Resolving an empty File yields the JVM's working directory at class load, not the jar's
   * location; getJarExecPath gives the latter.
   */
  static String EXECUTABLE_PATH = new File("").getAbsolutePath();

  /**
   * Built by plain string concatenation with forward slashes, so a home of /home/u gives
   * /home/u/zpe/, and each directory below extends it with its own trailing slash.
   */
  static final String INSTALL_PATH = System.getProperty("user.home") + "/zpe/";
  static final String PLUGIN_DIRECTORY = INSTALL_PATH + "native-plugins/";
  static final String TRANSPILERS_DIRECTORY = INSTALL_PATH + "transpilers/";
  static final String SANDBOX_DIR = INSTALL_PATH + "sandbox/";
  static final String LOG_PATH = INSTALL_PATH + "logs/";
  static final String CONFIGURATION_PATH = INSTALL_PATH + "zpe.properties";
  static final String BASE_SETTINGS_PATH = INSTALL_PATH + "zpe.settings";
  static final String ZPE_LIBRARY_IMPORT_DIRECTORY = INSTALL_PATH + "libraries/";
  static final String LIBRARY_IMPORT_DIRECTORY = INSTALL_PATH + "libraries/";
  static final String CACHE_DIRECTORY = INSTALL_PATH + ".cache/";

  /**
   * Keeps the streams that were current at class load, so they stay reachable even if
   * System.setOut or System.setErr later redirect output.
   */
  static final PrintStream STD_OUT = System.out;
  static final PrintStream STD_ERR = System.err;

  static Date StartTime;

  static boolean FORCE_DISABLE_COLOUR = false;
  static boolean ALLOW_COMPILER_INCLUDES = true;
  static boolean SHOW_COMPILE_COMPLETE_MESSAGE = true;
  static boolean EXPERIMENTAL = false;

  static int ERROR_LEVEL = 1;

  static boolean SILENT = false;
  static boolean USE_COLOR = false;
  static boolean CASE_INSENSITIVE = false;

  static int USER_DEFINED_PERMISSION_LEVEL = 3;
  static boolean PERMISSION_LEVEL_LOCKED = false;
  static boolean SERVER_AUTO_UPDATE = false;
  static String SERVER_MESSAGE = "";
  static boolean USE_CAMEL_CASE = false;
  static boolean INDEX_SAFETY = false;
  static boolean USE_SHORT_IFS = true;

  /**
   * Empty arrays rather than null, so code can loop over them without a null check.
   */
  static String[] DISABLED_COMMANDS = new String[]{};
  static String[] DISABLED_OBJECTS = new String[]{};

  static File SCRIPT_PATH = new File("");

  static String SCRIPT_DIRECTORY = "";

  static String CWD = new File("").getAbsoluteFile().getPath();

  static boolean ALLOW_SERVER_COMMANDS = false;
  static String DOCUMENT_ROOT = System.getProperty("user.home") + "/public_html/";

  /**
   * Both built-in tables start as null; Manual.printCommands calls getCommandCount on
   * BUILT_IN_COMMANDS, so it must be assigned first.
   */
  static Map<String, Class<? extends ZPEStructure>> BUILT_IN_STRUCTURES = null;
  static YASSPredefinedFunctions BUILT_IN_COMMANDS = null;
  static List<String> IMPORTED_YASS_LIBRARIES = new ArrayList<>();
  static Map<String, Class<?>> IMPORTED_ZPE_LIBRARY_OBJECTS = new HashMap<>();
   
  static boolean OPTIMISE_COMPILES = false;

  static String ONLINE_PATH = "https://online.zpe.example";
  static String ZULE_PATH = "https://zpe.example/zule";
  static String UPDATE_PATH = "https://www.zpe.example/projects/zpe/version.php?verbose=true";
  static boolean SUPRESS_ERRORS = true;
  static boolean USE_FILE_SANDBOX = false;
  static boolean OPTION_BASE_1 = true;
  static boolean ALLOW_UNBOUND_VARIABLES = true;

  static int GUI_START = 0;

  static boolean USE_ZPEC = false;
  static boolean REQUIRE_EXPLICIT_VARIABLE_DECLARATION = false;
  static boolean ALWAYS_BEAUTIFY_OUTPUT = false;

  /**
   * These three service settings start as null, and their getters return them unchanged, so
   * callers receive null until they are set.
   */
  static String CHATGPT_URL = null;
  static String CHATGPT_KEY = null;
  static String CHATGPT_MODEL = null;

  static Map<String, YASSCompiler.CompilerConstant> CONSTANTS = new HashMap<>();

  static IAST AUTO_PREPEND = null;
 
  static Properties MAIN_PROPERTIES = null;
  static Properties INTERNAL_ALIASES = null;

  static Windows WINDOWS_INSTANCE = null;

  /**
   * Starts at -1, a value before any recorded time.
   */
  static long lastemailsend = -1;
  static boolean INTERACTIVE = false;
  static boolean DEBUGGING = false;
  static Map<String, YASSCompiler.CompilerConstant> INTERACTIVE_COMPILER_CONSTANTS = new HashMap<>();

  static boolean INTERACTIVE_LINE_COMPLETION = true;

  static JFrame CONSOLE_WINDOW_CONTROLLER = null;

  /**
   * Sets a property in the main ZPE properties
   */
  static void setProp(String prop, String value) {
    // Throws NullPointerException if MAIN_PROPERTIES has not been assigned, since it starts as
    // null.
    MAIN_PROPERTIES.setProperty(prop, value);
  }

  public static boolean getForceDisableColourProperty() {
    return FORCE_DISABLE_COLOUR;
  }

  public static boolean getAllowCompilerIncludesProperty() {
    return ALLOW_COMPILER_INCLUDES;
  }

  public static boolean getShowCompilerCompleteMessageProperty() {
    return SHOW_COMPILE_COMPLETE_MESSAGE;
  }

  public static boolean getExperimentalModeProperty() {
    return EXPERIMENTAL;
  }

  public static int getErrorLevelProperty() {
    return ERROR_LEVEL;
  }

  public static boolean getUseColorProperty() {
    return USE_COLOR;
  }

  public static boolean getCaseInsensitiveCompileProperty() {
    return CASE_INSENSITIVE;
  }

  public static boolean getPermissionLevelLockedProperty() {
    return PERMISSION_LEVEL_LOCKED;
  }

  public static boolean getSupressErrorsProperty() {
    return SUPRESS_ERRORS;
  }

  public static int getUserDefinedPermissionLevelProperty() {
    return USER_DEFINED_PERMISSION_LEVEL;
  }

  public static String getServerMessageProperty() {
    return SERVER_MESSAGE;
  }

  public static boolean getAllowServerCommandsProperty() {
    return ALLOW_SERVER_COMMANDS;
  }

  public static boolean getOptionBase1Property() {
    return OPTION_BASE_1;
  }

  public static boolean getIndexSafetyProperty() {
    return INDEX_SAFETY;
  }

  public static boolean getUseShortIfsProperty() {
    return USE_SHORT_IFS;
  }

  public static String getOnlinePathProperty() {
    return ONLINE_PATH;
  }

  public static String getLogPath() {
    return LOG_PATH;
  }

  public static File getScriptPath() {
    return SCRIPT_PATH;
  }

  public static String getInstallPath() {
    return INSTALL_PATH;
  }

  public static void setErrorLevel(int level) {
    ERROR_LEVEL = level;
  }

  public static String getExecutablePath() {
    return EXECUTABLE_PATH;
  }

  public static String getCacheDirectory() {
    return CACHE_DIRECTORY;
  }

  /**
   * WINDOWS_INSTANCE stays null on every other system, so users of it must check for null.
   */
  static void Startup() {
    if (HelperFunctions.isWindows()) {
      WINDOWS_INSTANCE = new Windows();
    }
  }

  /**
   * Returns the decoded path of the code source that loaded the ZPE class; a URISyntaxException
   * gives an empty string instead of propagating.
   */
  public static String getJarExecPath() {
    try {
      return ZPE.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
    } catch (URISyntaxException ex) {
      return "";
    }
  }

  public static void setToInteractive(boolean interactive){
    INTERACTIVE = interactive;
  }

  public static String getChatGPTURL(){
    return CHATGPT_URL;
  }

  public static String getChatGPTKey(){
    return CHATGPT_KEY;
  }

  public static String getChatGPTModel(){
    return CHATGPT_MODEL;
  }

}
