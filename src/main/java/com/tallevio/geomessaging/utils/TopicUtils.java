package com.tallevio.geomessaging.utils;

public class TopicUtils {
	
	/**
	 * Converts a MQTT subscription to a usable regex
	 */
	public static final String buildRegexFromTopicFilter(String topic) {
		// First, convert terminal wildcards
		if (topic.endsWith("+")) {
			// For example, "a/+" becomes "a/([^/\+#]+)".
			topic = topic.substring(0, topic.length() - 1) + "([^/\\+#]+)";
		}
		// Second, convert intermediate wildcards
		int plusCount = topic.split("/\\+").length - 1;
		if (plusCount > 0) {
			String search = "";
			for (int i = 0; i < plusCount; i++) {
				search = search + "/\\+";
			}
			// A run of plusCount adjacent "/+" is replaced at once. For example, "a/+/+/b" becomes
			// "a(/[0-3]){2}/b". Wildcards apart are replaced one by one: "a/+/b/+/c" gives
			// "a/[0-3]/b/[0-3]/c".
			topic = topic.replaceAll(search, "(/[0-3]){" + plusCount + "}");
			topic = topic.replaceAll("/\\+", "/[0-3]");
		}
		if (topic.endsWith("#")) {
			// We have a #
			int reste = 18 - plusCount;
			String suffix = "([^/]+)";
			if (reste > 0) {
				// ((\+|[0-3])/){0,reste}
				suffix = "((\\+|[0-3])/){0," + reste + "}" + suffix;
			}
			topic = topic.substring(0, topic.length() - 1) + suffix;
		}
		return topic;
	}

}
