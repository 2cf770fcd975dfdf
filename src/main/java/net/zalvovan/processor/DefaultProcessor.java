/*
 * Implements the processor interface with an execute step that does nothing.
 */
package net.zalvovan.processor;

public class DefaultProcessor implements ProcessorInterface
{
    @Override
    public void execute()
    {
        // do nothing
    }
}
