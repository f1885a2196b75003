/*
 * Operators a condition compares with; EQUAL uses Objects.equals, so null equals only null.
 */
package org.brinonor.api.condition.where;

import java.util.Objects;

public enum ConditionOperator {

    EQUAL {
        @Override
        public boolean holds(Object attributeValue, Object value) {
            return Objects.equals(attributeValue, value);
        }
    };

    public abstract boolean holds(Object attributeValue, Object value);
}
