/*
 * Parses motor timing values from a colon-separated string and estimates the whole seconds a blind
 * needs to reach a target. setTargetPosition must run first, because it stores both the target and
 * the travel span the runtimes are divided by. The target then stays until it is reached, cleared
 * or replaced.
 */
package nl.zallalor.ims;

public class SunBlindRuntimeInfo {
    private Integer targetPosition = null;
    private Integer absoluteMaxPosition = null;

    private double closeRuntime;
    private double closeRuntimeExtra;
    private double openRuntime;
    private double openRuntimeExtra;
    private double rotateRuntime;
    private double motorSwitchTime;
    private double motorStartTime;

    /**
     * At least 9 fields are needed, and fields 0 and 1 are skipped. motorStartTime is read from
     * field 8 only when there are 10 or more fields, so with exactly 9 it stays 0.0.
     */
    public SunBlindRuntimeInfo(String runtimeInfoCsv) {
        String[] runtimeInfoStr = runtimeInfoCsv.split(":");

        if (runtimeInfoStr.length < 9) {
            throw new IllegalArgumentException("Not the right amount of arguments, should be at least 9 not " + runtimeInfoStr.length);
        }

        this.closeRuntime = Double.parseDouble(runtimeInfoStr[2]);
        this.closeRuntimeExtra = Double.parseDouble(runtimeInfoStr[3]);
        this.openRuntime = Double.parseDouble(runtimeInfoStr[4]);
        this.openRuntimeExtra = Double.parseDouble(runtimeInfoStr[5]);
        this.rotateRuntime = Double.parseDouble(runtimeInfoStr[6]);
        this.motorSwitchTime = Double.parseDouble(runtimeInfoStr[7]);
        if (runtimeInfoStr.length >= 10) {
            this.motorStartTime = Double.parseDouble(runtimeInfoStr[8]);
        }
    }

    public void setTargetPosition(int newTargetPosition, int[] sunBlindPositions) {
        this.targetPosition = newTargetPosition;
        // The span is |first| + |last|, so {0,50,100} gives 100. An empty array throws here.
        this.absoluteMaxPosition = Math.abs(sunBlindPositions[0]) + Math.abs(sunBlindPositions[sunBlindPositions.length - 1]);
    }

    public int getTimeToTarget(int currentPosition) {
        // No target was set, so return 0.  Or when the target is reached, return 0.
        if (this.targetPosition == null) {
            return 0;
        } else if (this.targetPosition == currentPosition) {
            // Reaching the target clears it, so later calls return 0 until a new target is set.
            this.targetPosition = null;
            return 0;
        }

        // A lower target uses openRuntime. With span 100 and openRuntime 30, moving from 80 to 20
        // gives 60 * 0.3 + motorStartTime, and the int cast truncates the result.
        if (currentPosition > this.targetPosition) {
            double secondsPerPercentage = this.openRuntime / this.absoluteMaxPosition;
            return (int)((currentPosition - this.targetPosition) * secondsPerPercentage + this.motorStartTime);
        } else {
            double secondsPerPercentage = this.closeRuntime / this.absoluteMaxPosition;
            return (int)((this.targetPosition - currentPosition) * secondsPerPercentage + this.motorStartTime);
        }
    }

    public void clearTarget() {
        this.targetPosition = null;
    }
}
