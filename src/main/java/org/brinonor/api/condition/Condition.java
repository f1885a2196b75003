package org.brinonor.api.condition;

import org.brinonor.api.condition.where.ConditionOperator;

/**
 * Compares the attribute that a reference of the form Stream.attribute names with a value.
 */
public class Condition {

    private final String reference;
    private final ConditionOperator operator;
    private final Object value;

    public Condition(String reference, ConditionOperator operator, Object value) {
        this.reference = reference;
        this.operator = operator;
        this.value = value;
    }

    public String getReference() {
        return reference;
    }

    /**
     * The attribute value is passed first and the fixed value second, the order
     * ConditionOperator.holds takes.
     */
    public boolean holds(Object attributeValue) {
        return operator.holds(attributeValue, value);
    }
}
