package kd.swc.hpdi.common.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A collaboration API's XML description as parsed: its output parameters.
 */
public class ApiXmlData {

    private final List<ApiXmlParam> outputParams = new ArrayList<>();

    public List<ApiXmlParam> getOutputParams() {
        return outputParams;
    }
}
