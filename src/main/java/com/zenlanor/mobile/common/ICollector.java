/*
 * Contract for collectors that return named string values, either live or stored.
 */
package com.zenlanor.mobile.common;

import java.util.Map;

public interface ICollector {
	Map<String, String> parse();

	Map<String, String> recover();
}
