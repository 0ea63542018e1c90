package draratec.logiccraft.lang;

import java.util.Map;

import draratec.logiccraft.util.Compat;

/**
 * Text helpers for language strings: legacy colour codes and {name} placeholders.
 */
public final class Msg {

  private Msg() {}

  public static String color(String s) {
    return Compat.cc(s);
  }

  /**
   * Replaces each {key} with its value; placeholders without a value stay as they are.
   */
  public static String apply(String text, Map<String, String> vars) {
    String out = text;
    for (Map.Entry<String, String> e : vars.entrySet()) {
      out = out.replace("{" + e.getKey() + "}", e.getValue());
    }
    return out;
  }
}
