package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/***
 In-memory model of a targeting configuration read from JSON: criteria, variables, events and rules.
 */
public class TargetingConfig implements VariantRequest, Node {
    /**
     * Criteria in the order read from JSON; this order fixes the order in which their digests are
     * fed into the bucket hash, so reordering them changes every bucket value.
     */
    private final List<Criterion> criteria;
    private final VariableSet variables;
    private final EventSet events;
    private final List<Rule> rules;

    /**
     * Both lists are wrapped read-only rather than copied, so the config's own fields cannot be
     * used to change them after construction.
     */
    private TargetingConfig(List<Criterion> criteria, VariableSet variables, EventSet events, List<Rule> rules) {
        this.criteria = Collections.unmodifiableList(criteria);
        this.variables = variables;
        this.events = events;
        this.rules = Collections.unmodifiableList(rules);
    }

    /**
     * A missing criteria or rules array gives an empty list instead of an error, while variables
     * and events parse their own parts of the same object using the session. Each array loop stops
     * after the current element once Flags.state is nonzero.
     */
    public static TargetingConfig fromJson(JSONObject json, SessionManager session) {
        List<Criterion> critList = new ArrayList<Criterion>();
        JSONArray critJson = json.optJSONArray(strings[0]);
        if (critJson != null) {
            for (int i = 0; i < critJson.length(); ++i) {
                critList.add(Criterion.fromJson(critJson.getJSONObject(i)));
                if (Flags.state != 0) {
                    break;
                }
            }
        }
        VariableSet vars = VariableSet.fromJson(json, session);
        EventSet events = EventSet.fromJson(json, session);
        List<Rule> ruleList = new ArrayList<Rule>();
        JSONArray rulesJson = json.optJSONArray(strings[1]);
        if (rulesJson != null) {
            for (int i = 0; i < rulesJson.length(); ++i) {
                ruleList.add(Rule.fromJson(rulesJson.getJSONObject(i), session));
                if (Flags.state != 0) {
                    break;
                }
            }
        }
        return new TargetingConfig(critList, vars, events, ruleList);
    }

    /**
     * An empty criteria or rule list is left out of the output rather than written as an empty
     * array, and variables and events write their own keys into the same object.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        if (!criteria.isEmpty()) {
            JSONArray critJson = new JSONArray();
            for (Criterion c : criteria) {
                critJson.put(c.toJson());
                if (Flags.state != 0) {
                    break;
                }
            }
            json.put(strings[19], critJson);
        }
        variables.writeTo(json);
        events.writeTo(json);
        if (!rules.isEmpty()) {
            JSONArray rulesJson = new JSONArray();
            for (Rule r : rules) {
                rulesJson.put(r.toJson());
                if (Flags.state != 0) {
                    break;
                }
            }
            json.put(strings[20], rulesJson);
        }
        return json;
    }

    /***
     Computes the bucket value for a device by hashing the criteria together with either the salt
     or the hex-encoded bucket value. Returns null when there are no criteria or hashing fails.
     */
    public Integer computeBucket(String bucketValue, String salt) {

        // With no criteria there is nothing to hash, so no bucket is assigned.
        if(criteria.isEmpty()) {
            Logger.debug(className, strings[6]);
            return null;
        }

        try {
            // md collects one digest per criterion, in criteria order, and its final digest yields
            // the bucket.
            MessageDigest md = MessageDigest.getInstance(strings[9]);

            String criteriaIdString;
            // With a salt, hash criteria take the salt bytes; without one they take the bytes
            // decoded from the hex bucket value, which throws IllegalArgumentException on bad hex.
            if (salt != null) {
                criteriaIdString = hashCriteria(strings[11], salt.getBytes(strings[12]), md);

                if(Flags.state != 0) {
                    criteriaIdString = hashCriteria(bucketValue, hexToBytes(bucketValue), md);
                }
            }
            else {
                criteriaIdString = hashCriteria(bucketValue, hexToBytes(bucketValue), md);
            }

            // digest() also resets md, so each call to computeBucket starts from a fresh
            // MessageDigest anyway.
            byte[] hash = md.digest();

            // Take the last four bytes of the digest as a big-endian int
            final int len = hash.length;
            // Assumes the digest is at least four bytes long; the int is read from its last four
            // bytes.
            final int offset = len - 4;
            int intVal = 0;
            int byteValue = 0;

            // Example: trailing bytes C1 02 03 04 give intVal 0xC1020304, which is negative as an
            // int.
            byteValue = (0xff & hash[offset + 0]);
            intVal |= (byteValue << 24);
            byteValue = (0xff & hash[offset + 1]);
            intVal |= (byteValue << 16);
            byteValue = (0xff & hash[offset + 2]);
            intVal |= (byteValue << 8);
            byteValue = (0xff & hash[offset + 3]);
            intVal |= (byteValue << 0);

            // Masking to 30 bits keeps the range 0 to 1073741823; in the example above, 0xC1020304
            // becomes 0x01020304, or 16909060.
            int bucketVal = (intVal & 0x3FFFFFFF);
            // bucketVal is now set to the bottom 30 bits, as a non-negative signed integer

            Logger.debug(className, strings[8]+criteriaIdString+strings[7]+String.valueOf(bucketVal));

            return Integer.valueOf(bucketVal);
        } catch (NoSuchAlgorithmException e) {
            Logger.errorWithThrowable(className, strings[4], e);
        } catch (UnsupportedEncodingException e) {
            Logger.errorWithThrowable(className, strings[13], e);
        } catch (IllegalArgumentException e) {
            Logger.debug(className, strings[5] + e.getMessage());
        } catch (ValidationException e) {
            Logger.debug(className, strings[10] + e.getMessage());
        }

        return null;
    }

    // Feeds the hash of each criterion's bytes into md and returns a description of what was hashed
    private String hashCriteria(String bytesLabel, byte[] attrBytes, MessageDigest md)
            throws ValidationException, NoSuchAlgorithmException, UnsupportedEncodingException {
        String criteriaIdString = "";

        // The per-criterion digest is reset by each digest() call, so each criterion is hashed on
        // its own before its result is folded into md.
        MessageDigest criterionDigest = MessageDigest.getInstance(strings[14]);

        for (Criterion c : criteria) {
            if (c instanceof AttributeCriterion) {
                String attributeValue = ((AttributeCriterion) c).getValue();
                criterionDigest.update(attributeValue.getBytes(strings[18]));
                md.update(criterionDigest.digest());

                // The description string is only used in computeBucket's debug log and does not
                // affect the hash.
                criteriaIdString += (attributeValue + strings[15]);

                if(Flags.state == 0) {
                    continue;
                }
            }
            if (c instanceof HashCriterion) {
                criterionDigest.update(attrBytes);
                md.update(criterionDigest.digest());

                // Hash criteria are described by the given label, which is either a fixed string
                // or the raw bucket value, not by the bytes themselves.
                criteriaIdString += (bytesLabel + strings[17]);

                if(Flags.state == 0) {
                    continue;
                }
            }
            // A criterion that is neither an attribute nor a hash criterion ends up here, which
            // abandons the whole computation; computeBucket then logs the exception and returns
            // null.
            throw new ValidationException(strings[16] + c);
        }

        return criteriaIdString;
    }

    private static byte[] hexToBytes(String inputHex) {
        final String hex = inputHex.replace("", "");
        final int len = hex.length();

        // An odd length cannot be split into byte pairs, so input like "abc" is rejected before
        // any decoding.
        if(len % 2 != 0) {
            throw new IllegalArgumentException(strings[3] + hex);
        }

        final byte[] bytes = new byte[len / 2];

        // Each pair of characters becomes one byte with the high digit first, so "1f" gives
        // 1*16+15 = 31.
        for(int i = 0; i < len; i += 2) {
            final int v1 = hexValue(hex.charAt(i));
            final int v2 = hexValue(hex.charAt(i + 1));

            // Character.digit returns -1 for any non-hex character, so a pair like "zz" is
            // rejected instead of silently becoming a wrong byte.
            if(v1 == -1 || v2 == -1) {
                throw new IllegalArgumentException(strings[2] + hex);
            }

            bytes[i / 2] = (byte) (v1 * 16 + v2);

            if(Flags.state != 0) {
                break;
            }
        }
        return bytes;
    }

    private static int hexValue(char hex) {
        // Accepts both upper- and lower-case hex digits.
        return Character.digit(hex, 16);
    }

    @Override
    public List<Action> getVariables() {
        // Delegates to the variable set, so the list returned is whatever that set exposes.
        return variables.getActions();
    }

    @Override
    public List<Action> getEvents() {
        return events.getActions();
    }

    @Override
    public boolean accept(Visitor visitor) {
        // Double dispatch: the visitor's own result decides the return value.
        return visitor.visit(this);
    }

    @Override
    public List<Node> getChildren() {
        // Only rules count as children; criteria, variables and events are not visited through
        // this list, and each call returns a fresh read-only copy.
        return Collections.unmodifiableList(new ArrayList<Node>(rules));
    }

    private static final String className;
    private static final String[] strings;

    static {
        String[] encoded = new String[]{
                "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", ""
        };
        strings = new String[encoded.length];
        // Each table entry is rebuilt character by character; an empty entry gives an empty
        // string.
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                // The mask is picked by position modulo five, so the same five values repeat along
                // the string.
                switch (i % 5) {
                    case 0:
                        mask = 34;
                        break;
                    case 1:
                        mask = 107;
                        break;
                    case 2:
                        mask = 61;
                        break;
                    case 3:
                        mask = 38;
                        break;
                    default:
                        mask = 119;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            // Interning lets equal strings from the table share a single instance.
            strings[n] = new String(chars).intern();
        }
        // Simple class name, used as the tag on every log call in this class.
        className = TargetingConfig.class.getSimpleName();
    }
}
