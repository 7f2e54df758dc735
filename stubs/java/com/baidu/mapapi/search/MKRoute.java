// Stand-in for the Baidu map SDK search result type of the same name: the fields the app reads.
package com.baidu.mapapi.search;

import java.util.ArrayList;
import java.util.List;

public class MKRoute {
	List<MKStep> steps = new ArrayList<MKStep>();

	public int getNumSteps() {
		return steps.size();
	}

	public MKStep getStep(int index) {
		return steps.get(index);
	}
}
