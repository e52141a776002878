/*
 * Splits vObject text into lines and turns each line into a TVObjectField holding the field name,
 * its TYPE, CHARSET and ENCODING parameters, and its ";"-separated values. Callers loop on
 * hasMoreFields and getNextField. Parsing a quoted-printable value can consume the lines that
 * follow it from this same tokenizer, so one call may advance past several lines.
 */
package com.dalvato.sync.client.engine.encoder.pim;

import com.dalvato.app.AppConfig;
import com.dalvato.utils.BSyncDBLogger;

/**
 * This class parse a vObjectEntry.
 */
public class BVObjectTokenizer extends BStringTokenizer {
    public BVObjectTokenizer(String data) {
        // The elements handed out by nextElement are the lines of the vObject, split on CR and LF.
        super(data, "\r\n", false);
    }

    public boolean hasMoreFields() {
        return hasMoreElements();
    }

    public TVObjectField getNextField() {
        // Usually advances one line, but advances more when a quoted-printable value continues
        // onto the following lines.
        return parseField((String) this.nextElement());
    }

    private TVObjectField parseField(String field) {
        TVObjectField objectField = null;// avoids the creation of an object
        // when the field is null
        int i = 0;
        // A null or empty line yields null rather than an empty field.
        if ((field != null) && (field.length() > 0)) {
            objectField = new TVObjectField();
            // split the field into the information before ":" and the value after it
            int posPoint = field.indexOf((int) ':');
            String info;
            String value;
            if (posPoint != -1) {
                info = field.substring(0, posPoint);
                value = field.substring(posPoint + 1);
            } else {
                info = field;
                value = "";
            }
            // parsing information before ":"
            BStringTokenizer token = new BStringTokenizer(info, ";", true);

            // The first ";" part is the field name, so "TEL;TYPE=HOME:123" gives Name "TEL", Type
            // "HOME" and Value {"123"}.
            objectField.Name = token.getNextToken();

            while (token.hasMoreElements()) {
                String parameter = (String) token.nextElement();
                if (parameter.startsWith("TYPE=")) {
                    objectField.Type = parameter.substring("TYPE=".length());
                } else if (parameter.startsWith("CHARSET=")) {
                    objectField.Charset = parameter
                            .substring("CHARSET=".length());
                } else if (parameter.startsWith("ENCODING=")) {
                    objectField.Encoding = parameter
                            .substring("ENCODING=".length());
                } else // old form where parameters are added to type
                {
                    // Bare parameters accumulate into Type, so "TEL;HOME;VOICE:1" gives Type
                    // "HOME;VOICE".
                    if (objectField.Type == null)
                        objectField.Type = parameter;
                    else
                        objectField.Type += ";" + parameter;
                }
            }

            if (AppConfig.DEBUG) {
                BSyncDBLogger.debug("parseField() - Info: " + info);
            }

            // The encoding match is case-sensitive, and the value is only rejoined here, not
            // decoded.
            if (objectField.Encoding != null
                    && objectField.Encoding.equals("QUOTED-PRINTABLE")) {
                // join the lines ended by a quoted-printable soft line break "="
                String valueQP = value;
                StringBuilder sb = new StringBuilder();
                // Each trailing "=" is dropped and the next line is appended, so "ab=" followed by
                // "cd" gives "abcd". If the input runs out, the loop stops with what it has
                // gathered.
                while (valueQP.length() != 0 && valueQP.endsWith("=")) {
                    sb.append(valueQP.substring(0, valueQP.length() - 1));
                    if (hasMoreElements())
                        valueQP = (String) nextElement();
                    else
                        valueQP = "";
                }
                sb.append(valueQP);
                value = sb.toString();
            }

            if (AppConfig.DEBUG) {
                BSyncDBLogger.debug("parseField() - Value: " + value);
            }

            token = new BStringTokenizer(value, ";", true);

            // create an array
            objectField.Value = new String[token.getNbTokens()];

            while (token.hasMoreElements())
            // fill the array
            {
                objectField.Value[i++] = (String) token.nextElement();
            }

        }

        return objectField;
    }

}
