/*
 * Contract for created processors: execute runs the whole operation.
 */
package net.zalvovan.processor;

public interface ProcessorInterface {

    void execute();
}
