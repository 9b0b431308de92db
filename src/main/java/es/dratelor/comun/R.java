package es.dratelor.comun;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_aviso = 0x7f040016;
  }
}
