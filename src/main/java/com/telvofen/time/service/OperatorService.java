/*
 * Looks up one Operator by its string id.
 */
package com.telvofen.time.service;

import com.telvofen.time.core.model.entity.Operator;

public interface OperatorService {

    Operator getOperatorById(String operatorId);

}
