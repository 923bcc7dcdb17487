package com.norsazo.cooper.project.overview;

import java.util.Queue;

/**
 * The path of a surface: the answers given in the surface wizard, in order, as one line of text
 * that the project service keeps with the surface (its selection filters).
 */
public final class SurfacePathSerializer {

    /**
     * Stored paths contain this exact text between answers.
     */
    static final String SEPARATOR = " > ";

    private SurfacePathSerializer() {
    }

    /**
     * Reads the queue in iteration order without removing anything. An empty queue gives "". For
     * example, answers Interior, Wall and Matt give "Interior > Wall > Matt".
     */
    public static String serialize(Queue<SurfaceFilterDialogFragment.QuestionAndAnswer> questionsAndAnswers) {
        StringBuilder path = new StringBuilder();
        for (SurfaceFilterDialogFragment.QuestionAndAnswer questionAndAnswer : questionsAndAnswers) {
            if (path.length() > 0) {
                path.append(SEPARATOR);
            }
            path.append(questionAndAnswer.getAnswer().getName());
        }
        return path.toString();
    }
}
