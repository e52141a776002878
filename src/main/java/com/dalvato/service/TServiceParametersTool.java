package com.dalvato.service;

import java.util.Iterator;
import java.util.Map;

/**
 * Turns the parameters of a service of the service factory XML into a tree of IParameter:
 * each parameter is a branch holding its "value" attribute, with its attributes as children;
 * each named parameters block is a branch with its parameters as children.
 */
public class TServiceParametersTool {

    public static IParameter getStructuredParameter(ServiceParserConfig.TServiceParameters a_Parameters) {
        ParameterBranch root = new ParameterBranch(null);
        addParameters(root, a_Parameters._parameters);
        Iterator lists = a_Parameters._parametersList.entrySet().iterator();
        while (lists.hasNext()) {
            Map.Entry list = (Map.Entry) lists.next();
            ParameterBranch branch = new ParameterBranch(null);
            addParameters(branch, (Map) list.getValue());
            root.add((String) list.getKey(), branch);
        }
        return root;
    }

    private static void addParameters(ParameterBranch a_Branch, Map a_Parameters) {
        Iterator parameters = a_Parameters.entrySet().iterator();
        while (parameters.hasNext()) {
            Map.Entry parameter = (Map.Entry) parameters.next();
            Map attributes = (Map) parameter.getValue();
            ParameterBranch branch = new ParameterBranch((String) attributes.get("value"));
            Iterator names = attributes.entrySet().iterator();
            while (names.hasNext()) {
                Map.Entry attribute = (Map.Entry) names.next();
                branch.add((String) attribute.getKey(), new ParameterValue((String) attribute.getValue()));
            }
            a_Branch.add((String) parameter.getKey(), branch);
        }
    }
}
