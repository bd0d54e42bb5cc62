// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

/** One burst of a firework. */
public record FireworkEffect(Type getType, List<Color> getColors, List<Color> getFadeColors, boolean hasFlicker,
                             boolean hasTrail) {

    public enum Type {
        BALL, BALL_LARGE, STAR, BURST, CREEPER
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Type type = Type.BALL;
        private final List<Color> colors = new ArrayList<>();
        private final List<Color> fades = new ArrayList<>();
        private boolean flicker;
        private boolean trail;

        /**
         * A null type is stored as given in this stub and build() still succeeds, whereas Bukkit's
         * builder rejects a null type with IllegalArgumentException.
         */
        public Builder with(Type type) {
            this.type = type;
            return this;
        }

        public Builder withColor(Color color) {
            colors.add(color);
            return this;
        }

        public Builder withFade(Color color) {
            fades.add(color);
            return this;
        }

        public Builder flicker(boolean flicker) {
            this.flicker = flicker;
            return this;
        }

        public Builder trail(boolean trail) {
            this.trail = trail;
            return this;
        }

        public FireworkEffect build() {
            if (colors.isEmpty()) {
                throw new IllegalStateException("Firework effect must have at least one color");
            }
            return new FireworkEffect(type, List.copyOf(colors), List.copyOf(fades), flicker, trail);
        }
    }
}
