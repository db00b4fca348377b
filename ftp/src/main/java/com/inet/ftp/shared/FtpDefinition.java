/*
 * Supplies the configuration form, validation and summary shared by task planner FTP definitions
 * and drive mount points. buildFields returns the ordered field list, with visibility and disabled
 * conditions tied to the protocol and logon-type selectors. validate and validatePath check the
 * stored properties those fields write and throw ValidationException carrying a localized message.
 * getSummary turns the same properties into a URL entry and a user entry. The methods are static
 * and keep no state; they meet only through shared property keys such as protocol, server,
 * portftp, logintype and password.
 */
package com.inet.ftp.shared;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.ftp.FtpServerPlugin;
import com.inet.id.GUID;
import com.inet.lib.util.Encryption;
import com.inet.taskplanner.server.api.action.ResultActionHelper;
import com.inet.taskplanner.server.api.common.AbstractDefinition;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.BooleanField;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.FieldCondition;
import com.inet.taskplanner.server.api.field.GroupField;
import com.inet.taskplanner.server.api.field.PasswordField;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.field.TextField;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.provider.UriParser;

/**
 * Shared UI/Logic for the Task Planner Definitions and the Drive features (like MountPoints).
 *
 */
public class FtpDefinition {

    /**
     * Set of available logon types
     */
    public enum LogonType {
        /**
         * The server accepts every user name / password combination vor logging in as 'anonymous'
         */
        ANONYMOUS,
        /**
         * Actual user name and password needed
         */
        USER_PASSWORD,
        /**
         * Only accessible from secure ftp options
         */
        USER_KEYFILE;
    }

    /**
     * Builds a list of fields for FTP configuration
     *
     * @param taskID the GUID of the task, may be null
     * @return a list of fields
     */
    public static ArrayList<Field> buildFields(@Nullable GUID taskID) {

        // The first argument of each option is the value stored under the protocol key, and it is
        // what the field conditions, validatePath and getSummary compare against. The second
        // argument is only the label shown to the user.
        ArrayList<LocalizedKey> options = new ArrayList<LocalizedKey>(Arrays.asList(
            new LocalizedKey("ftp", "FTP"),
            new LocalizedKey("ftps", "FTPS (Implicit TLS)"),
            new LocalizedKey("ftpes", "FTPS (Explicit TLS)"),
            new LocalizedKey("sftp", "Secure FTP")));
        SelectField protocolField =
                new SelectField("protocol",
                                FtpServerPlugin.MSG.getMsg(
                                                           "taskplanner.ftp.resulthandler.protocol"),
                                options);
        // Preselects the first option, so a new definition starts as plain "ftp".
        protocolField.setValue(options.get(0).getKey());

        TextField server = new TextField("server",
                                         FtpServerPlugin.MSG.getMsg(
                                                                    "taskplanner.ftp.resulthandler.server"));

        // FTPES also reads this portftp key (see getSummary), which matches explicit TLS starting
        // on the ordinary FTP control port. Only implicit TLS gets a port field of its own.
        TextField ftp = new TextField("portftp",
                                      FtpServerPlugin.MSG.getMsg(
                                                                 "taskplanner.ftp.resulthandler.portftp"));
        // The placeholder is only a hint and is not stored; validate and getSummary pass "21" as
        // the fallback when they read portftp.
        ftp.setPlaceholder("21");
        // only for FTP and FTPES
        ftp.setConditions(Arrays.asList(FieldCondition.visible(protocolField,
                                                               FieldCondition.OP.equals, "ftp"),
                                        FieldCondition.visible(protocolField,
                                                               FieldCondition.OP.equals, "ftpes")));

        TextField ftps = new TextField("portftps",
                                       FtpServerPlugin.MSG.getMsg(
                                                                  "taskplanner.ftp.resulthandler.portftps"));
        // 990 is the standard port for implicit-TLS FTPS, and validate and getSummary pass the
        // same fallback for portftps.
        ftps.setPlaceholder("990");
        // only for implicit TLS (FTPS)
        ftps.setConditions(Arrays.asList(FieldCondition.visible(protocolField,
                                                                FieldCondition.OP.equals, "ftps")));

        TextField sftp = new TextField("portsftp",
                                       FtpServerPlugin.MSG.getMsg(
                                                                  "taskplanner.ftp.resulthandler.portsftp"));
        // 22 is the standard SSH port that SFTP runs on, matching the fallback used when portsftp
        // is read.
        sftp.setPlaceholder("22");
        // only for SFTP
        sftp.setConditions(Arrays.asList(FieldCondition.visible(protocolField,
                                                                FieldCondition.OP.equals, "sftp")));

        // standard logontype
        ArrayList<LocalizedKey> keyValuesFTP =
                new ArrayList<>(Arrays.asList(
                    new LocalizedKey(LogonType.ANONYMOUS.toString(),
                                     FtpServerPlugin.MSG
                                                        .getMsg("taskplanner.ftp.resulthandler.logontype.anonymous")),
                    new LocalizedKey(LogonType.USER_PASSWORD.toString(),
                                     FtpServerPlugin.MSG
                                                        .getMsg("taskplanner.ftp.resulthandler.logontype.userpassword"))));

        final SelectField logintype =
                new SelectField("logintype",
                                FtpServerPlugin.MSG.getMsg(
                                                           "taskplanner.ftp.resulthandler.logontype"),
                                keyValuesFTP);

        // The stored value is the enum constant's name, for example "USER_PASSWORD", because
        // LogonType does not override toString. getSummary matches "ANONYMOUS" ignoring case.
        logintype.setValue(LogonType.USER_PASSWORD.toString());
        // The only visibility condition names "ftp". logintype_secure is tied to "sftp", so for
        // ftps and ftpes neither selector's condition matches.
        logintype.setConditions(new ArrayList<FieldCondition>(Arrays.asList(
                                                                            FieldCondition.visible(protocolField,
                                                                                                   FieldCondition.OP.equals, "ftp"))));

        // seperate SelectField for SFTP
        // Anonymous should not be possible
        ArrayList<LocalizedKey> keyValuesSFTP =
                new ArrayList<>(Arrays.asList(
                    new LocalizedKey(LogonType.USER_PASSWORD.toString(),
                                     FtpServerPlugin.MSG
                                                        .getMsg("taskplanner.ftp.resulthandler.logontype.userpassword")),
                    new LocalizedKey(LogonType.USER_KEYFILE.toString(),
                                     FtpServerPlugin.MSG
                                                        .getMsg("taskplanner.ftp.resulthandler.logontype.keyfile"))));

        // Kept under a separate key, logintype_secure, so the SFTP choice of key file versus
        // password does not overwrite the plain FTP logintype value. It offers no anonymous
        // option.
        final SelectField logintypeSecure =
                new SelectField("logintype_secure",
                                FtpServerPlugin.MSG.getMsg(
                                                           "taskplanner.ftp.resulthandler.logontype"),
                                keyValuesSFTP);

        logintypeSecure.setValue(LogonType.USER_PASSWORD.toString());
        logintypeSecure.setConditions(new ArrayList<>(Arrays.asList(
                                                                    FieldCondition.visible(protocolField,
                                                                                           FieldCondition.OP.equals, "sftp"))));

        TextField user = new TextField("username",
                                       FtpServerPlugin.MSG.getMsg(
                                                                  "taskplanner.ftp.resulthandler.username"));
        // Only disabled conditions are set, with no visible condition, so the user name field is
        // not hidden for any protocol.
        user.setConditions(Arrays.asList(FieldCondition.disabled(logintype, FieldCondition.OP.equals,
                                                                 LogonType.ANONYMOUS.toString()),
                                         FieldCondition.disabled(protocolField,
                                                                 FieldCondition.OP.equals, "ftp")));

        PasswordField passWrd = new PasswordField("password", FtpServerPlugin.MSG
                                                                                 .getMsg("taskplanner.ftp.resulthandler.password"));
        // Writes the "password" key, which is the same key privatekeyPassWrd writes. That is why
        // validate reads the key-file passphrase from "password".
        passWrd.setConditions(Arrays.asList(FieldCondition.disabled(logintype,
                                                                    FieldCondition.OP.equals,
                                                                    LogonType.ANONYMOUS.toString()),
                                            FieldCondition.visible(protocolField,
                                                                   FieldCondition.OP.notequal, "sftp"),
                                            FieldCondition.visible(logintypeSecure,
                                                                   FieldCondition.OP.equals,
                                                                   LogonType.USER_PASSWORD.toString())));

        // additional PrivateKey field for server mount if used in SFTP mode
        ArrayList<FieldCondition> conditions = new ArrayList<>(Arrays.asList(
                                                                             FieldCondition.visible(logintypeSecure,
                                                                                                    FieldCondition.OP.equals,
                                                                                                    LogonType.USER_KEYFILE.toString())));

        // The private key is typed as multi-line text in a password-style field. validate passes
        // the stored value through Encryption.decodePassword before loading it.
        final PasswordField keyfile =
                PasswordField.passwordFieldAsTextArea("privatekey",
                                                      FtpServerPlugin.MSG.getMsg(
                                                                                 "taskplanner.ftp.resulthandler.privatekey"),
                                                      FtpServerPlugin.MSG.getMsg(
                                                                                 "taskplanner.ftp.resulthandler.privatekey.alreadyset"));
        // The same conditions list object is given to privatekeyPassWrd below, so both fields
        // depend on logintype_secure being USER_KEYFILE.
        keyfile.setConditions(conditions);

        // PrivateKey Passwort Feld
        PasswordField privatekeyPassWrd =
                new PasswordField("password",
                                  FtpServerPlugin.MSG.getMsg(
                                                             "taskplanner.ftp.resulthandler.privatekey.password"));
        // Shares the key file's condition, so the passphrase prompt goes with the private key
        // field.
        privatekeyPassWrd.setConditions(conditions);

        // Hidden for sftp because SFTP runs over a single SSH connection and has no passive or
        // active data-channel choice.
        BooleanField isPassive =
                new BooleanField("passive",
                                 FtpServerPlugin.MSG.getMsg(
                                                            "taskplanner.ftp.resulthandler.passiveconnection"),
                                 "");
        // only for FTP and FTPS
        isPassive.setConditions(Arrays.asList(FieldCondition.visible(protocolField,
                                                                     FieldCondition.OP.notequal, "sftp")));

        // The list order is the order in which fields are returned: the protocol selector, then
        // the server group (server, the three port fields and passive), then the authentication
        // group (both logon selectors, user name, password, key and passphrase).
        return new ArrayList<Field>(Arrays.asList(protocolField,
                                                  new GroupField("serverLabel",
                                                                 FtpServerPlugin.MSG
                                                                                    .getMsg("taskplanner.ftp.job.download.serverLabel")),
                                                  server, ftp, sftp, ftps, isPassive,
                                                  new GroupField("authenticationLabel",
                                                                 FtpServerPlugin.MSG
                                                                                    .getMsg("taskplanner.ftp.job.download.authenticationLabel")),
                                                  logintype, logintypeSecure, user, passWrd, keyfile,
                                                  privatekeyPassWrd));
    }

    /**
     * Validates the definition
     *
     * @param definition the definition to validate
     * @param taskID the task id of the definition the task id can be null if the task is new and was
     *            not persisted
     * @throws ValidationException if the validation fails
     */
    public static void validate(AbstractDefinition<?> definition, @Nullable GUID taskID) throws ValidationException {
        Map<String, String> props = definition.getProperties();
        // The server is required. Both the error below and ResultActionHelper decide what happens
        // when the key is missing.
        String server = ResultActionHelper.getNonEmptyProperty(props, "server");

        // trim makes a server name made only of spaces count as empty.
        if (server.trim().isEmpty()) {
            throw new ValidationException(
                                          new String[] {
                                                         FtpServerPlugin.MSG
                                                                            .getMsg("taskplanner.ftp.resulthandler.error.serverempty") });
        }
        try {
            // Only the URI encoding of the host text is checked. It is not resolved or contacted
            // here.
            UriParser.checkUriEncoding(server);
        } catch (FileSystemException e) {
            throw new ValidationException(
                                          new String[] {
                                                         FtpServerPlugin.MSG
                                                                            .getMsg("taskplanner.ftp.resulthandler.error.servererror") });
        }
        // All three ports are checked whatever the protocol, so an invalid value left in a field
        // hidden for the chosen protocol still fails validation. Each read passes that protocol's
        // standard port as the fallback.
        String port = ResultActionHelper.getNonEmptyProperty(props, "portftp", "21");
        validatePort(port);
        port = ResultActionHelper.getNonEmptyProperty(props, "portftps", "990");
        validatePort(port);
        port = ResultActionHelper.getNonEmptyProperty(props, "portsftp", "22");
        validatePort(port);
        // with key file login, check that the private key can be loaded
        if (LoginSettings.resolveLoginType(definition.getProperties()) == LogonType.USER_KEYFILE) {
            // Loads the key on a throwaway JSch instance only to prove it parses with the given
            // passphrase; no connection is opened.
            try {
                JSch jSch = new JSch();
                // The stored key is decoded the same way as passwords before parsing.
                String privateKeyString = Encryption.decodePassword(ResultActionHelper.getNonEmptyProperty(props,
                                                                                                            "privatekey", ""));
                String password = props.get("password");
                // Only a non-empty passphrase is decoded. An empty one stays "" and reaches
                // addIdentity as a zero-length byte array, while a missing one reaches it as null.
                if (password != null && password.length() > 0) {
                    password = Encryption.decodePassword(password);
                }
                // String.getBytes uses the platform default charset for both the key text and the
                // passphrase. The identity name is only a label for this check.
                jSch.addIdentity("SFTP Identity Validation", privateKeyString.getBytes(),
                                 null, password == null ? null : password.getBytes());
            } catch (JSchException | IOException e) {
                // The JSch or decoding error text is passed into the localized message, so the
                // user sees why the key was rejected.
                throw new ValidationException(
                                              new String[] {
                                                             FtpServerPlugin.MSG
                                                                                .getMsg("taskplanner.ftp.resulthandler.error.privatekey",
                                                                                        e.getMessage()) });
            }
        }
    }

    /**
     * Validates the given port.
     *
     * @param port the port to validate.
     * @throws ValidationException if the port is invalid.
     */
    private static void validatePort(String port) throws ValidationException {
        try {
            // parseInt does not trim, so " 21" or "21a" raises NumberFormatException and is
            // reported as an invalid port, not as out of range.
            int portNumber = Integer.parseInt(port);
            // 0xFFFF is 65535, the highest TCP port. Port 0 and anything above 65535, such as
            // 70000, give the range error.
            if (portNumber < 1 || portNumber > 0xFFFF) {
                throw new ValidationException(
                                              new String[] {
                                                             FtpServerPlugin.MSG
                                                                                .getMsg("taskplanner.ftp.resulthandler.error.portrange") });
            }
        } catch (NumberFormatException e) {
            throw new ValidationException(
                                          new String[] {
                                                         FtpServerPlugin.MSG
                                                                            .getMsg("taskplanner.ftp.resulthandler.error.portinvalid") });
        }
    }

    /**
     * Validates the given path.
     *
     * @param definition the definition containing the path property.
     * @param propertyKey the key of the path property.
     * @throws ValidationException if the path is invalid.
     */
    public static void validatePath(AbstractDefinition<?> definition, String propertyKey) throws ValidationException {
        // Validates a path property by embedding it in a full URL instead of checking it alone.
        Map<String, String> props = definition.getProperties();
        String path = ResultActionHelper.getNonEmptyProperty(props, propertyKey);
        // An empty or blank path skips the check entirely and passes.
        if (!path.trim().isEmpty()) {
            StringBuilder url = new StringBuilder();
            String server = ResultActionHelper.getNonEmptyProperty(props, "server");
            String protocol = ResultActionHelper.getNonEmptyProperty(props, "protocol", "ftp");
            url.append(protocol).append("://").append(server).append("/");
            url.append(path);
            try {
                // A FileSystemException from the encoding check becomes the localized path error;
                // the original exception text is not passed on.
                UriParser.checkUriEncoding(url.toString());
            } catch (FileSystemException e) {
                throw new ValidationException(
                                              new String[] { FtpServerPlugin.MSG.getMsg(
                                                                                        "taskplanner.ftp.resulthandler.error.patherror") });
            }
        }
    }

    /**
     * Generates summary information for the given task definition.
     *
     * @param definition the task definition.
     * @return the summary information for the task definition.
     */
    public static SummaryInfo getSummary(AbstractDefinition<?> definition) {
        final List<SummaryEntry> summaryEntries = new ArrayList<>();
        Map<String, String> props = definition.getProperties();
        // "ftp" is passed as the fallback, so a definition with no protocol set is summarized as
        // plain FTP.
        final String protocol = ResultActionHelper.getNonEmptyProperty(props, "protocol", "ftp");
        final StringBuilder builder = new StringBuilder();
        builder.append(protocol)
               .append("://")
               .append(ResultActionHelper.getNonEmptyProperty(props, "server", ""))
               .append(":");
        switch (protocol) {
            case "sftp":
                builder.append(ResultActionHelper.getNonEmptyProperty(props, "portsftp", "22"));
                break;
            case "ftps":
                builder.append(ResultActionHelper.getNonEmptyProperty(props, "portftps", "990"));
                break;
            // Explicit TLS reads portftp with fallback 21, the same as plain FTP, because
            // buildFields shows only the portftp field for ftpes.
            case "ftpes":
                builder.append(ResultActionHelper.getNonEmptyProperty(props, "portftp", "21"));
                break;
            case "ftp":
                builder.append(ResultActionHelper.getNonEmptyProperty(props, "portftp", "21"));
                break;
            default:
                // unknown format
                break;
        }

        // add url
        summaryEntries.add(new SummaryEntry(
                                            FtpServerPlugin.MSG.getMsg("taskplanner.ftp.resulthandler.url"),
                                            builder.toString()));

        // The stored value is compared with "ANONYMOUS" ignoring case. For anonymous login, the
        // user name entry shows the localized logintype text in place of a name.
        if (ResultActionHelper.getNonEmptyProperty(props, "logintype")
                              .equalsIgnoreCase(LogonType.ANONYMOUS.toString())) {
            summaryEntries.add(new SummaryEntry(
                                                FtpServerPlugin.MSG.getMsg("taskplanner.ftp.resulthandler.username"),
                                                FtpServerPlugin.MSG.getMsg("taskplanner.ftp.resulthandler.logintype")));
        } else {
            summaryEntries.add(new SummaryEntry(
                                                FtpServerPlugin.MSG.getMsg("taskplanner.ftp.resulthandler.username"),
                                                ResultActionHelper.getNonEmptyProperty(props, "username")));
        }
        // The result always has exactly two entries, the URL first and the user second.
        return new SummaryInfo(summaryEntries);
    }

}
