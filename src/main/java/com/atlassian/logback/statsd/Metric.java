/*
 * Describes one counting rule: a regular expression that has to match a whole log message, plus
 * the names of capture groups whose values become "name:value" tags on the counter. Setters let an
 * XML or bean configuration fill it in piece by piece; the appender calls findMatch for each
 * message and increments the counter under getName when a match is found.
 */
package com.atlassian.logback.statsd;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Metric {
  private Pattern messagePattern;
  private List<String> patternTags = List.of();
  private String name;

  public Metric() {}

  public Metric(String name, String messagePattern, List<String> patternTags) {
    this.name = name;
    setMessagePattern(messagePattern);
    this.patternTags = patternTags;
  }

  /**
   * Needs setMessagePattern to have been called first. As an example, the pattern "user (?<id>\d+)
   * login" with patternTags [id] on the message "user 42 login" gives ["id:42"]. Each tag name has
   * to be a named group in the pattern, or matcher.group throws.
   */
  Optional<String[]> findMatch(String message) {
    Matcher matcher = messagePattern.matcher(message);
    if (matcher.matches()) {
      return Optional.of(
          patternTags.stream().map(s -> s + ":" + matcher.group(s)).toArray(String[]::new));
    }

    return Optional.empty();
  }

  public Pattern getMessagePattern() {
    return messagePattern;
  }

  public void setMessagePattern(String messagePattern) {
    this.messagePattern = Pattern.compile(messagePattern);
  }

  public List<String> getPatternTags() {
    return patternTags;
  }

  public void setPatternTags(String patternTags) {
    if (patternTags == null) {
      this.patternTags = List.of();
    } else {
      // Splits on commas and trims whitespace next to them, so "id , user" becomes [id, user]; the
      // resulting list is fixed-size.
      this.patternTags = Arrays.asList(patternTags.split("\\s*,\\s*"));
    }
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return "Metric [messagePattern="
        + messagePattern
        + ", name="
        + name
        + ", patternTags="
        + patternTags
        + "]";
  }
}
