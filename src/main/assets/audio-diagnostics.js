// Diagnostic player for the clock page. It plays samples with the page's own HTML audio and
// changes no game state or volume. Evaluated in the page's global scope.
var PokerClockAudioCheck = (function () {
    // A sample must start playing within START_MS of play() and end within FINISH_MS of starting.
    var START_MS = 5000;
    var FINISH_MS = 15000;
    var SAMPLES = {
        tones: ["tone-countdown", "tone-countdown-final"],
        voice: ["silent-prime", "prompt-warning-blind"]
    };

    function create(options) {
        var state = {
            moduleLoaded: true, kind: "", outcome: "idle", progressMs: 0, ended: 0,
            errorCode: 0, playError: "", steps: [], active: false
        };
        var samples = [];
        var audio = null;
        var timer = null;
        var disposed = false;

        function progress() {
            state.progressMs = Math.round(audio.currentTime * 1000);
        }

        // Removes the listeners, stops loading and drops the audio. Its late events are not heard.
        function release() {
            clearTimeout(timer);
            if (!audio) return;
            audio.removeEventListener("playing", onPlaying);
            audio.removeEventListener("ended", onEnded);
            audio.removeEventListener("error", onError);
            audio.pause();
            audio.removeAttribute("src");
            audio.load();
            audio = null;
        }

        // Ends the run with this result for the current sample.
        function finish(result) {
            if (audio) progress();
            release();
            state.steps[state.steps.length - 1].result = result;
            state.outcome = result;
            state.active = false;
        }

        function next() {
            var sample = samples[state.steps.length];
            state.steps.push({sample: sample, result: "playing"});
            state.outcome = "playing";
            state.progressMs = 0;
            var url = options.assets[sample];
            if (!url) { finish("asset-missing"); return; }
            audio = new Audio(url);
            var current = audio;
            audio.addEventListener("playing", onPlaying);
            audio.addEventListener("ended", onEnded);
            audio.addEventListener("error", onError);
            timer = setTimeout(function () { finish("start-timeout"); }, START_MS);
            // Old WebViews return nothing from play(), newer ones a promise.
            Promise.resolve(audio.play()).then(null, function (error) {
                if (audio !== current) return;
                state.playError = error.name;
                finish(error.name === "NotAllowedError" ? "blocked" : "error");
            });
        }

        function onPlaying() {
            clearTimeout(timer);
            timer = setTimeout(function () { finish("finish-timeout"); }, FINISH_MS);
        }

        function onEnded() {
            progress();
            if (state.progressMs === 0) { finish("no-progress"); return; }
            state.ended++;
            state.steps[state.steps.length - 1].result = "ended";
            release();
            if (state.steps.length < samples.length) { next(); return; }
            state.outcome = "ended";
            state.active = false;
        }

        function onError() {
            state.errorCode = audio.error.code;
            finish("error");
        }

        function stop() {
            if (state.active) finish("stopped");
        }

        return {
            snapshot: function () {
                if (audio) progress();
                return state;
            },
            run: function (kind) {
                if (disposed || state.active) return;
                samples = SAMPLES[kind];
                state.kind = kind;
                state.ended = 0;
                state.errorCode = 0;
                state.playError = "";
                state.steps = [];
                state.active = true;
                next();
            },
            stop: stop,
            dispose: function () {
                stop();
                disposed = true;
            }
        };
    }

    return {create: create};
})();
