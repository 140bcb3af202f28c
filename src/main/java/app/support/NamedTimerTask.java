/*
 * Base for timer tasks whose toString is the concrete class's simple name, read once at
 * construction; anonymous subclasses get an empty name.
 */
package app.support;

import kotlin.jvm.internal.Intrinsics;

import java.util.TimerTask;

public abstract class NamedTimerTask extends TimerTask {
    public final String taskName;

    public NamedTimerTask() {
        String name = getClass().getSimpleName();
        Intrinsics.checkNotNullExpressionValue(name, "javaClass.simpleName");
        this.taskName = name;
    }

    @Override
    public String toString() {
        return taskName;
    }
}
