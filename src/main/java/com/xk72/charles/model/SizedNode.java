package com.xk72.charles.model;

import java.util.Date;

/**
 * A node with a start and end time.
 */
public interface SizedNode {
    Date getStartTime();
    Date getEndTime();
}
