/*
 * Drives the shipped audio-check script under node with a fake Audio class, printing player
 * snapshots as comma-joined lines for the assertions. The PAGE prelude records every Audio made,
 * loads the script, creates a player whose asset table lacks prompt-warning-blind, and defines
 * show and play helpers. Each test appends its steps and reads the printed lines in order.
 */
package com.pelralin.pokerclockbeta;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Runs the page's audio check under node against a fake of HTML audio. */
public class AudioCheckScriptTest {
    /**
     * The fake's play resolves, or rejects with Audio.refuse when that is set, so a test can
     * simulate a refused start; listeners are kept in on so tests fire playing, ended and error by
     * hand.
     */
    private static final String PAGE = """
        const made = [];
        globalThis.Audio = class {
          constructor(url) { Object.assign(this, {url, src: url, currentTime: 0, paused: true, on: {}}); made.push(this); }
          play() { this.paused = false; return Audio.refuse ? Promise.reject(Audio.refuse) : Promise.resolve(); }
          pause() { this.paused = true; }
          addEventListener(type, listener) { this.on[type] = listener; }
          removeEventListener(type, listener) { if (this.on[type] === listener) delete this.on[type]; }
          removeAttribute(name) { this[name] = ""; }
          load() {}
        };
        require("vm").runInThisContext(require("fs").readFileSync("src/main/assets/audio-diagnostics.js", "utf8"));
        const player = PokerClockAudioCheck.create({assets: {"silent-prime": "s", "tone-countdown": "t", "tone-countdown-final": "f"}});
        const show = () => { const s = JSON.parse(JSON.stringify(player.snapshot())); console.log([s.moduleLoaded, s.kind,
          s.outcome, s.progressMs, s.ended, s.errorCode, s.playError, s.active, ...s.steps.map(step => step.sample + ":" + step.result)].join()); };
        const play = (audio, seconds) => { audio.on.playing(); audio.currentTime = seconds; audio.on.ended(); };
        """;

    /**
     * The prelude is prepended to every test's steps, so each test starts with an empty made list
     * and a fresh player.
     */
    private static String[] node(String steps) throws Exception {
        return Host.node(PAGE + steps);
    }

    @Test
    public void tonesPlayBothSamplesInOrder() throws Exception {
        String[] lines = node("""
            player.run("tones"); show(); play(made[0], 0.25); play(made[1], 0.5); show();
            console.log(made.map(audio => audio.url).join());
            """);
        assertEquals("true,tones,playing,0,0,0,,true,tone-countdown:playing", lines[0]);
        // Progress 500 is the second sample's 0.5 s, not the 750 ms sum of both, and ended counts
        // the two finished samples.
        assertEquals("true,tones,ended,500,2,0,,false,tone-countdown:ended,tone-countdown-final:ended", lines[1]);
        // Each Audio was built from its sample's entry in the asset table, in play order.
        assertEquals("t,f", lines[2]);
    }

    @Test
    public void failuresEndTheRunWithTheirCause() throws Exception {
        String[] lines = node("""
            player.run("voice"); play(made[0], 0.1); show();
            player.run("tones"); made[1].error = {code: 4}; made[1].on.error(); show();
            Audio.refuse = new DOMException("no gesture", "NotAllowedError");
            player.run("tones"); setTimeout(show);
            """);
        // silent-prime plays first, then the voice run stops at prompt-warning-blind, which the
        // asset table leaves out.
        assertEquals("true,voice,asset-missing,0,1,0,,false,silent-prime:ended,prompt-warning-blind:asset-missing",
            lines[0]);
        // The media error code 4 set on the second Audio comes through as errorCode.
        assertEquals("true,tones,error,0,0,4,,false,tone-countdown:error", lines[1]);
        assertEquals("true,tones,blocked,0,0,0,NotAllowedError,false,tone-countdown:blocked", lines[2]);
    }

    @Test
    public void stopAndDisposeReleaseTheAudio() throws Exception {
        String[] lines = node("""
            Audio.refuse = new DOMException("paused before start", "AbortError");
            player.run("tones"); made[0].on.playing(); made[0].currentTime = 0.2; player.stop(); show();
            player.run("voice"); player.dispose(); player.run("tones"); setTimeout(show);
            console.log(JSON.stringify(made.map(audio => [audio.paused, audio.src, Object.keys(audio.on).length])));
            """);
        // stop() before play's AbortError settles still reports stopped, with progress taken from
        // the 0.2 s reached.
        assertEquals("true,tones,stopped,200,0,0,,false,tone-countdown:stopped", lines[0]);
        // This line prints before the delayed show; both Audio objects are paused, have src
        // cleared and keep no listeners, and there are only two, so the run after dispose made no
        // new Audio.
        assertEquals("[[true,\"\",0],[true,\"\",0]]", lines[1]);
        // After dispose the snapshot still shows the stopped voice run, not a new tones run.
        assertEquals("true,voice,stopped,0,0,0,,false,silent-prime:stopped", lines[2]);
    }
}
