import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {
 
  private static final int SPRITE_W = 120; 
  private static final int SPRITE_H = 160; 

  private static final int MAX_PARTICLES = 250; 

  private static final int TICK = 33; 

  private static int[] pixels;
  private static int imageWidth;
  private static int imageHeight;
  private static byte[] iendTag = "IEND".getBytes();
  private static byte[] idatTag = "IDAT".getBytes();
  private static byte[] pngBuffer = new byte[30063];
  private static int pngLength;
  private static VolumeControl volumeControl;
  private static int volumeLevel;
  private static DataInputStream dataInput;
  private static Graphics g;
  private static int boundsLeft;
  private static int boundsTop;
  private static int boundsRight;
  private static int boundsBottom;
  // sine table, 512 steps per turn; +128 gives the cosine
  private static short[] args; 
  private static Cell[] particles;
  private static Effect2[] particles2;
  private static int numParticles;
  private static int numParticles2; 
  private static int mainPhase;
  private static int viewX;
  private static int viewY;
  private static int scaleX;
  private static int scaleY;
  private static int[] cacheData;
  private static int[] cacheIndex;
  private static int interpTime;
  private static int offsetX;
  private static int offsetY;
  private static byte[][] chunkData;
  private static int minTempo;

  private static void spawnGroup(int groupID, int dx, int dz, boolean main) {
    int drift = 0;
    boolean chained = false;
    int chainKind = -1;
    switch (groupID) {
      case 0: 
        if (nextRandomAbs() % 10 == 0) {
          int velX = nextRandomAbs() % 1000 - 500;
          int life = 375 + nextRandomAbs() % 375;
          addParticle(0, dx + (nextRandomAbs() % scaleX - (scaleX >> 1)), dz + (nextRandomAbs() % scaleX - (scaleX >> 1)), velX, 3000, 0, -50, life, false, -1, main);
        }
        if (nextRandomAbs() % 5 == 0) {
          addParticle(1, dx, dz, nextRandomAbs() % 12000 - 6000, 10000, 0, -1000, 1000 + nextRandomAbs() % 1000, false, -1, main);
        }
        return;
      case 1: 
        for (int i = 0; i < 4; i++) {
          int life;
          if (minTempo == 0) life = 1000 + nextRandomAbs() % 500 >> 1;
          else life = 3000;
          int spread = nextRandomAbs() % (2 * scaleX) - scaleX;
          int spd = nextRandomAbs() % scaleY;
          if (minTempo == 0) {
            spread >>= 1;
            spd = -spd >> 1;
          }
          chained = true;
          chainKind = 4;
          addParticle(2, dx + spread, dz + spd, spread >> 1, spd >> 1, 0, -1000, life, true, 4, main);
        }
        break;
      case 2: 
        break;
      case 3: 
        {
          int spread = nextRandomAbs() % (scaleX >> 1) - (scaleX >> 2);
          int height = scaleY >> 1;
          if (nextRandomAbs() % 24 == 0) {
            addParticle(0, dx + spread, dz + height, nextRandomAbs() % 1000 - 500, 3000, 0, -50, 250 + nextRandomAbs() % 150, false, -1, main);
          }
          if (nextRandomAbs() % 3 == 0) {
            int spd = 6000 + nextRandomAbs() % 2000;
            int l = nextRandomAbs() % 5000 - 2500;
            drift = nextRandomAbs() % 100 - 50;
            addParticle(3, dx + spread, dz + height, l, spd, drift, -200, 250 + nextRandomAbs() % 350, false, -1, main);
          }
          for (int i = 0; i < 2; i++) {
            int spd = nextRandomAbs() % 10000 + 6000;
            int l = nextRandomAbs() % 5000 - 2500;
            int tries = 500 + nextRandomAbs() % 500;
            addParticle(4, dx, dz + nextRandomAbs() % (scaleY << 1), l, spd, drift, -1000, tries, false, -1, main);
          }
          return;
        }
      case 4: 
        if (nextRandomAbs() % 2 == 0) {
          addParticle(5, dx, dz, nextRandomAbs() % 100 - 50, 1000, 0, -100, 500 + nextRandomAbs() % 250, false, -1, main);
        }
        return;
      case 5: 
        {
          int l = 2000 + nextRandomAbs() % 1000;
          int spd = 7500 + nextRandomAbs() % 2500;
          addParticle(6, dx, dz, nextRandomAbs() % 20000 - 10000, spd, 0, -1000, l, true, 4, main);
          return;
        }
      case 6: 
        {
          int l = nextRandomAbs() % 5000 + 5000;
          if ((nextRandomAbs() & 1) == 0) l = -l;
          addParticle(7, dx, dz, l, 20000, 0, -1500, 3500, false, -1, main);
          return;
        }
      case 7: 
        for (int i = 0; i < 7; i++) {
          int tries = 250 + nextRandomAbs() % 250;
          int spread = nextRandomAbs() % (scaleX << 2) - (scaleX << 1);
          addParticle(0, dx + spread, dz + (nextRandomAbs() % (scaleY << 1) + scaleY * 3), spread / 30, 3000, 0, -150, tries, false, -1, main);
        }
        return;
      case 8: 
        for (int i = 0; i < 3; i++) {
          int tries = 250 + nextRandomAbs() % 250;
          int spread = nextRandomAbs() % (scaleX << 2) - (scaleX << 1);
          addParticle(0, dx + spread, dz + nextRandomAbs() % (scaleY << 1), spread / 30, 3000, 0, -150, tries, false, -1, main);
        }
        return;
      case 9: 
        for (int i = 0; i < 5 + nextRandomAbs() % 16; i++) {
          int spd = nextRandomAbs() % 10000 + 15000;
          int tries = 500 + nextRandomAbs() % 500;
          int height = 40960;
          int spread = nextRandomAbs() % 60 - 30 << 10;
          int l = spread / 5;
          addParticle(8, dx + spread, dz + height, l, spd, 0, -1300, tries, false, -1, main);
        }
        return;
      case 10: 
        for (int i = 0; i < 4; i++) {
          int tries = 250 + nextRandomAbs() % 250;
          addParticle(9, dx + (nextRandomAbs() % scaleX - (scaleX >> 1)), dz + (nextRandomAbs() % scaleY - (scaleY >> 1)), 1000, 0, -150, 0, tries, false, -1, main);
        }
        return;
      case 11: 
        if (nextRandomAbs() % 7 == 0) {
          for (int i = 0; i < 13; i++) {
            int l = 300 + nextRandomAbs() % 250;
            addParticle(10, dx + (nextRandomAbs() % (scaleX >> 1) - (scaleX >> 2)), dz + (nextRandomAbs() % (scaleY >> 1) - (scaleY >> 2)), 1000, 0, -150, 0, l, false, -1, main);
          }
          return;
        }
        return;
      case 12: 
        // ring of ten particles pulled towards the centre
        for (int i = 0; i < 10; i++) {
          int tries = 250 + nextRandomAbs() % 250;
          short sin = args[(i << 9) / 10];
          short cos = args[(i << 9) / 10 + 128 & 0x1ff];
          int spread = sin << 3;
          int spd = cos << 3;
          int l = -spread >> 3;
          int lz = -spd >> 3;
          addParticle(11, dx + spread, dz + (spd - (scaleY >> 1)), l, lz, -l >> 6, -lz >> 6, tries, false, -1, main);
        }
        return;
      case 13: 
        for (int i = 0; i < 10; i++) {
          int tries = 250 + nextRandomAbs() % 250;
          short sin = args[(i << 9) / 10];
          short cos = args[(i << 9) / 10 + 128 & 0x1ff];
          int spread = -sin >> 1;
          int spd = -cos >> 1;
          addParticle(11, dx, dz, spd, spread, -spd >> 4, -350 - (spread >> 4), tries, false, -1, main);
        }
        return;
      case 14:
      case 15: 
        for (int i = 0; i < 10; i++) {
          int tries;
          if (groupID == 15) tries = 250 + nextRandomAbs() % 75;
          else tries = 350 + nextRandomAbs() % 250;
          short sin = args[(i << 9) / 10];
          short cos = args[(i << 9) / 10 + 128 & 0x1ff];
          int spread = -sin >> 1;
          int spd = -cos >> 1;
          addParticle(11, dx, dz, spd, spread, -spd >> 5, -350 - (spread >> 4), tries, false, -1, main);
        }
        return;
      case 16: 
        {
          int spread = ((nextRandomAbs() % 140 >> 1) - 35 + 120 - 120) * scaleX / 18 - offsetX;
          int spd = -(-nextRandomAbs() % 5 + 160 - 160) * scaleY / 18 - offsetY;
          for (int i = 0; i < 30; i++) {
            int l = 9000 + nextRandomAbs() % 9000;
            addParticle(13, dx + spread, dz + spd, nextRandomAbs() % 10000 - 5000, l, nextRandomAbs() % 100 - 50, -600, 250 + nextRandomAbs() % 350, false, -1, main);
          }
          return;
        }
      default:
        for (int i = 0; i < 10; i++) {
          int tries = 250 + nextRandomAbs() % 250;
          int spd = nextRandomAbs() % scaleY - (scaleY >> 1);
          int l = 4000 - nextRandomAbs() % 8000;
          addParticle(11, dx, dz + spd, 4000 - nextRandomAbs() % 8000, l, 0, 0, tries, false, -1, main);
        }
        return;
    }

    for (int i = 0; i < 3; i++) {
      int spread = nextRandomAbs() % 1000 - 500;
      int spd = 250 + nextRandomAbs() % 250;
      addParticle(0, dx + (nextRandomAbs() % scaleX - (scaleX >> 1)), dz + (nextRandomAbs() % scaleY - (scaleY >> 1)), spread, 3000, 0, -100, spd, chained, chainKind, main);
    }
  }

  private static void drawParticles() {
    // interpolation factor between the previous and current position, in 1/1024
    int a = (interpTime << 10) / TICK; 
    int na = 1024 - a; 
    for (int i = 0; i < numParticles; i++) {
      if (!particles[i].inactive) {
        Cell p;
        int x = (p = particles[i]).posX * a + p.prevX * na >> 10;
        int z = p.posZ * a + p.prevZ * na >> 10;
        if (p.worldSpace) {
          x -= offsetX;
          z -= offsetY;
        }
        int progress = (p.birth << 10) / p.lifetime;
        switch (p.kind) {
          case 0:
            drawMarker(28 + (progress * 3 >> 10), (x + offsetX) * 18 / scaleX + SPRITE_W, -(z + offsetY) * 18 / scaleY + SPRITE_H, 3, 0);
            break;
          case 1:
            g.setColor(0);
            g.fillRect((x + offsetX) * 18 / scaleX + SPRITE_W, -(z + offsetY) * 18 / scaleY + SPRITE_H, 2, 2);
            break;
          case 2:
            {
              int o = (p.birth & 0x1ff) + (particleSeed(i) & 0x1ff) + 4 >> 3 & 0x1f;
              int flip = 0;
              if (o >= 16) {
                flip = 1;
                o -= 16;
              }
              drawMarker(o + 387, (x + offsetX) * 18 / scaleX + SPRITE_W, -(z + offsetY) * 18 / scaleY + SPRITE_H, 3, flip);
              break;
            }
          case 3:
            drawMarker(35 + (progress * 5 >> 10), (x + offsetX) * 18 / scaleX + SPRITE_W, -(z + offsetY) * 18 / scaleY + SPRITE_H, 3, 0);
            break;
          case 4:
            drawMarker(31 + (progress << 2 >> 10), (x + offsetX) * 18 / scaleX + SPRITE_W, -(z + offsetY) * 18 / scaleY + SPRITE_H, 3, 0);
            break;
          case 5:
            drawMarker(40 + (progress * 3 >> 10), (x + offsetX) * 18 / scaleX + SPRITE_W, -(z + offsetY) * 18 / scaleY + SPRITE_H, 3, 0);
            break;
          case 6:
            {
              int k = 3 * (p.birth << 10) / 500 >> 10;
              drawMarker((k > 2 ? 2 : k) + 357, (x + offsetX) * 18 / scaleX + SPRITE_W, -(z + offsetY) * 18 / scaleY + SPRITE_H, 3, 0);
              break;
            }
          case 7:
            drawWorldSprite(-1, x, z, 17, 13 * (progress << 10) / 10, 0);
            break;
          case 8:
            g.setColor(0xf7f6e2);
            g.fillRect((x + offsetX) * 18 / scaleX + SPRITE_W - 3, -(z + offsetY) * 18 / scaleY + SPRITE_H - 3, 3, 3);
            break;
          case 9:
            drawMarker(22 + (progress * 6 >> 10), (x + offsetX) * 18 / scaleX + SPRITE_W, -(z + offsetY) * 18 / scaleY + SPRITE_H, 3, 0);
            break;
          case 11:
            drawMarker(18 + (progress << 2 >> 10), (x + offsetX) * 18 / scaleX + SPRITE_W, -(z + offsetY) * 18 / scaleY + SPRITE_H, 3, 0);
            break;
          case 12:
            drawMarker(7 + (progress << 2 >> 10), (x + offsetX) * 18 / scaleX + SPRITE_W, -(z + offsetY) * 18 / scaleY + SPRITE_H, 3, 0);
            break;
          case 13:
            drawMarker(11 + (progress * 3 >> 10), (x + offsetX) * 18 / scaleX + SPRITE_W, -(z + offsetY) * 18 / scaleY + SPRITE_H, 3, 0);
            break;
          default:
            drawMarker(40 + ((1024 - progress) * 3 >> 10), (x + offsetX) * 18 / scaleX + SPRITE_W, -(z + offsetY) * 18 / scaleY + SPRITE_H, 3, 0);
            break;
        }
      }
    }
  }

  private static int addParticle(int type, int x, int z,
                                 int velX, int velZ, int accX, int accZ,
                                 int life, boolean spawnsChild,
                                 int childKind, boolean worldSpace) {
    // reuse the first free slot, else append
    int idx = numParticles;
    for (int i = 0; i < numParticles; i++) {
      if (particles[i].inactive) {
        idx = i;
        break;
      }
    }
    if (idx == MAX_PARTICLES) return -1;
    particles[idx].kind = type;
    particles[idx].startX = particles[idx].posX = x;
    particles[idx].startZ = particles[idx].posZ = z;
    particles[idx].prevX = x - velX;
    particles[idx].prevZ = z - velZ;
    particles[idx].inactive = false;
    particles[idx].birth = 0;
    particles[idx].velX = accX;
    particles[idx].velZ = accZ;
    particles[idx].lifetime = life;
    particles[idx].worldSpace = worldSpace;
    particles[idx].spawnsChild = spawnsChild;
    particles[idx].childKind = childKind;
    if (idx == numParticles) numParticles++;
    return idx;
  }

  private static void updateParticles() {
    for (int i = 0; i < numParticles2; i++) {
      if (particles2[i].timer > 0) particles2[i].timer -= TICK;
      else if (particles2[i].life > 0) {
        if (particles2[i].grouped) spawnSpecial(particles2[i].group, particles2[i].arg1, particles2[i].arg2);
        else spawnGroup(particles2[i].group, particles2[i].arg1, particles2[i].arg2, false);
        particles2[i].life -= TICK;
        if (particles2[i].repeats > 0) {
          particles2[i].repeats--;
          if (particles2[i].repeats == 0) particles2[i].life = 0;
        }
      }
    }

    for (int a = 0; a < numParticles; a++) {
      if (!particles[a].inactive) {
        Cell p;
        (p = particles[a]).birth += TICK;
        if (p.birth >= p.lifetime) {
          deactivateShape(a);
          continue;
        }
        if (!p.worldSpace) {
          // drop screen-space particles that left the visible area
          int l = -220 * scaleX / 18 - offsetX;
          int r = 260 * scaleY / 18 - offsetY;
          int t = 220 * scaleX / 18 - offsetX;
          int bo = -260 * scaleY / 18 - offsetY;
          if (p.posX < l || p.posX > t || p.posZ > r || p.posZ < bo) {
            deactivateShape(a);
            continue;
          }
        }
        if (p.kind == 2 && minTempo == 0) {
          int l = -87 * scaleX / 18 - offsetX;
          int bo = 117 * scaleY / 18 - offsetY;
          p.velX = 0;
          p.velZ = 0;
          p.posX = easeIn(l, p.startX, p.lifetime - p.birth, p.lifetime, -1)
              + (scaleX * args[(p.birth >> 1) + (particleSeed(a) & 0x1ff) & 0x1ff] >> 14);
          p.posZ = easeIn(bo, p.startZ, p.lifetime - p.birth, p.lifetime, -1);
        }
        int prevX = p.posX;
        int prevZ = p.posZ;
        p.posX += p.posX - p.prevX + p.velX - (p.posX - p.prevX >> 7);
        p.posZ += p.posZ - p.prevZ + p.velZ - (p.posZ - p.prevZ >> 7);
        p.prevX = prevX;
        p.prevZ = prevZ;
        if (p.spawnsChild) spawnGroup(p.childKind, p.posX, p.posZ, false);
      }
    }
    mainPhase += TICK;
  }

  private static void resetCamera()

  {
    viewX = 0;
    viewY = 0;
    scaleX = 1 << 15 + 10 - 10;
    scaleY = 1 << 15 + 10 - 10;
  }
 
  private static void clearTables() {
    cacheData = null;
    cacheIndex = null;
  }

  private static void readSpriteData(int level, int x, int y, Achievement ach) {
    byte[] spriteData = chunkData[level * 3 * 3 + x * 3 + y];
    int offs = 0;
    int width = spriteData[offs++];
    int height = spriteData[offs++];
    ach.layer = spriteData[offs++];
    int l = spriteData[offs++];
    byte frames = spriteData[offs++];
    if (frames > 200 || frames < 0) frames = 0;
    ach.frames = frames;
    // two unused header bytes
    offs += 2;
    int[] palette = new int[l];
    for (int i = 0; i < l; i++) palette[i] = spriteData[offs++];
    ach.count = 0;
    for (int i = 0; i < height; i++) {
      for (int i1 = 0; i1 < width; i1++) {
        if (palette[spriteData[offs++]] == 12) ach.count++;
      }
    }
  }

}
