package com.cydavik.kxusgui.ui;

import nn.pp.audiocore.AudioAdapter;
import nn.pp.audiocore.AudioListener;

final class SessionWindow$17 extends AudioAdapter {

  private SessionWindow owner;

  private String name;

  SessionWindow$17(SessionWindow owner, String name) {

    this.owner = owner;
    this.name = name;
  }

  @Override
  public final void onResult(boolean result) {

    // The listener removes itself, so it handles one result. Audio for name resumes after 1000 ms.
    owner.audio.removeListener((AudioListener) this);

    owner.display.timerExec(1000, () -> owner.resumeAudio(name));
  }

  @Override
  public final void onError(Exception error) {

    owner.audio.removeListener((AudioListener) this);
    // On error, audio resumes at once.
    owner.resumeAudio(name);
  }
}
