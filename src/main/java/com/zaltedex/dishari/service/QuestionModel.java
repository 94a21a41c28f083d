/*
 * Holds no fields or behaviour; only an empty constructor.
 */
package com.zaltedex.dishari.service;

public class QuestionModel {

    public QuestionModel() {

    }
}
