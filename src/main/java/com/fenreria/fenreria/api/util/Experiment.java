/*
 * Holds an experiment name, the cohort assigned to it and any extra named properties. Each with*
 * method mutates this same instance and returns it, so calls can be chained. The plain setters do
 * the same without returning anything.
 */
package com.fenreria.fenreria.api.util;

import java.util.HashMap;
import java.util.Map;

public class Experiment {

    private String experiment;
    private String cohort;
    /**
     * Created empty on construction, so it is never null, and repeated puts of the same name
     * overwrite earlier values.
     */
    private Map<String, Object> additionalProperties = new HashMap<>();

    public Experiment() {
    }

    public Experiment(String experiment, String cohort) {
        this.experiment = experiment;
        this.cohort = cohort;
    }

    /**
     *
     * @return
     *     The experiment
     */
    public String getExperiment() {
        return experiment;
    }

    /**
     *
     * @param experiment
     *     The experiment
     */
    public void setExperiment(String experiment) {
        this.experiment = experiment;
    }

    public Experiment withExperiment(String experiment) {
        this.experiment = experiment;
        return this;
    }

    /**
     *
     * @return
     *     The cohort
     */
    public String getCohort() {
        return cohort;
    }

    /**
     *
     * @param cohort
     *     The cohort
     */
    public void setCohort(String cohort) {
        this.cohort = cohort;
    }

    public Experiment withCohort(String cohort) {
        this.cohort = cohort;
        return this;
    }

    /**
     * Returns the live map rather than a copy, so changes made through it alter this Experiment.
     */
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    public Experiment withAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
        return this;
    }

}
