/*
 * Holds mail-sending settings. Its equals treats two disabled configurations as equal and ignores
 * credentials unless authentication is on.
 */
package com.obterel.KX.manager.config;

final class SMTP {
    public boolean SMTPEnable;

    public String SMTPLogLevel;

    public String SMTPServer;

    public int SMTPPort;

    public boolean SMTPAuthEnable;

    public String SMTPAccount;

    public String SMTPPassword;

    public String SMTPFrom;

    public String SMTPTo;

    /**
     * This overloads rather than overrides Object.equals, so it runs only when the argument's
     * static type is SMTP.
     */
    public boolean equals(SMTP other) {
        /*send mail function selection is different */
        if (SMTPEnable != other.SMTPEnable)
            return false;

        /* send function are all disabled is equal*/
        if (!SMTPEnable)
            return true;

        /* if smtp authorization is different*/
        if (SMTPAuthEnable != other.SMTPAuthEnable)
            return false;

        // When sending is enabled, these string fields on this object must be non-null.
        if ((SMTPPort != other.SMTPPort) ||
                !SMTPLogLevel.equals(other.SMTPLogLevel) ||
                !SMTPServer.equals(other.SMTPServer) ||
                !SMTPFrom.equals(other.SMTPFrom) ||
                !SMTPTo.equals(other.SMTPTo))
            return false;

        if (SMTPAuthEnable) {
            if (!SMTPAccount.equals(other.SMTPAccount) ||
                    !SMTPPassword.equals(other.SMTPPassword))
                return false;
        }

        return true;
    }
}
