/*
 * Simple filter tool whose filter is a RefererEnhancementFilter built from this tool; its name,
 * description and help text come from the resource bundle.
 */
package com.xk72.charles.tools;

import com.renleto.CharlesContext;

import java.util.logging.Logger;

public class RefererEnhancementTool extends AbstractSimpleFilterTool {

    public static final int ORDER = 100;

    /**
     * Logger named after this class and not private, so other code in the package can log under
     * it.
     */
    static final Logger LOGGER = Logger.getLogger("com.xk72.charles.tools.RefererEnhancementTool");

    public RefererEnhancementTool() {
        super(CharlesContext.getInstance().getBundle().getString("tools.RefererEnhancement.name"));
    }

    @Override
    protected CharlesToolFilter createFilter() {
        return new RefererEnhancementFilter(this);
    }

    @Override
    protected String getDescription() {
        return context.getBundle().getString("tools.RefererEnhancement.blurb");
    }

    @Override
    protected String getHelp() {
        return context.getBundle().getString("tools.RefererEnhancement.help");
    }

}
