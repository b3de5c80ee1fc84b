/*
 * Getter and setter pair for a boolean refresh flag held by each implementer.
 */
package com.selvirel.carmayor.listener;

public interface Refreshable {

	boolean isRefresh();

	void setRefresh(boolean refresh);

}
