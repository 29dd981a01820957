/*
 * Value holder behind HeartBeatResult.create: rejects a null agent or date list, keeps the given
 * list itself, and compares and hashes by both fields.
 */
package app.heartbeat;

import java.util.List;

final class  HeartBeatResultImpl extends HeartBeatResult {

    private final String userAgent;

    private final List usedDates;

    HeartBeatResultImpl(String userAgent, List usedDates) {
        if (userAgent == null) {
            throw new NullPointerException("Null userAgent");
        }
        this.userAgent = userAgent;
        if (usedDates == null) {
            throw new NullPointerException("Null usedDates");
        }
        this.usedDates = usedDates;
    }

    @Override
    public List getUsedDates() {
            return this.usedDates;
    }

    @Override
    public String getUserAgent() {
            return this.userAgent;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Accepts any HeartBeatResult, not only this class, and compares through its getters.
        if (!(obj instanceof HeartBeatResult)) {
            return false;
        }
        HeartBeatResult other = (HeartBeatResult) obj;
        return this.userAgent.equals(other.getUserAgent()) && this.usedDates.equals(other.getUsedDates());
    }

    @Override
    public int hashCode() {
        // Mixes the agent hash by XOR and multiplication by 1000003 before XORing in the dates
        // hash, so the two fields do not combine symmetrically.
        return ((this.userAgent.hashCode() ^ 1000003) * 1000003) ^ this.usedDates.hashCode();
    }

    @Override
    public String toString() {
        return "HeartBeatResult{userAgent=" + this.userAgent + ", usedDates=" + this.usedDates + "}";
    }
}
