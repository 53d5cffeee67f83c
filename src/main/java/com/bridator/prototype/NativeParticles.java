/*
 * Runs a particle emitter on the CPU from a JSON description. Each update call ages and moves the
 * live particles (drag, gravity, orbit about their spawn origin, rotation) and drops expired ones.
 * It then spawns new particles at a rate read from keyframe curves sampled at the current cycle
 * phase. The Random, the particle list, the previous time and the fractional spawn residue carry
 * over between calls, so one instance should get rising times. A backward jump or one over half a
 * second clears every particle.
 */
package com.bridator.prototype;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeParticles {
  final Random random;
  final ArrayList<Particle> particles = new ArrayList<>();
  /**
   * last stays -1 until the first update, which is how the first call is detected. residue keeps
   * the fractional part of each frame's emission, so 0.4 per frame gives 0.4, 0.8, then 1.2, which
   * spawns one and leaves 0.2.
   */
  float last = -1, residue;
  long seen;
  NativeParticles(long seed) { this.random = new Random(seed); }

  /**
   * Keys are [time, value] pairs in rising time order. Times outside the keys clamp to the end
   * values, and times between keys interpolate linearly, so [[0,0],[1,10]] at 0.25 gives 2.5. A
   * missing or empty array returns fallback.
   */
  static float curve(JSONObject o, String name, float time, float fallback) {
    JSONArray points = o.optJSONArray(name);
    if (points == null || points.length() == 0) return fallback;
    JSONArray prev = points.optJSONArray(0);
    if (time <= prev.optDouble(0)) return (float)prev.optDouble(1);
    for (int i = 1; i < points.length(); i++) {
      JSONArray next = points.optJSONArray(i); if (time <= next.optDouble(0)) {
        float a=(float)prev.optDouble(0);
        float t=(time-a)/Math.max(.000001f,(float)(next.optDouble(0)-prev.optDouble(0)));
        return ((float)prev.optDouble(1))*(1-t)+((float)next.optDouble(1))*t;
      }
      prev = next;
    }
    return (float)prev.optDouble(1);
  }

  /**
   * Keys are [time, x, y, z, curved, hx, hy, hz]. A time at or before the first key, or after the
   * last, returns that key's point. Without positions the single "position" vector, or zeros, is
   * used.
   */
  static float[] position(JSONObject o, float time) {
    JSONArray positions = o.optJSONArray("positions");
    if (positions == null || positions.length() == 0) return vector(o.optJSONArray("position"));
    JSONArray a = positions.optJSONArray(0);
    for (int i = 1; i < positions.length(); i++) {
      JSONArray b = positions.optJSONArray(i); if (time > a.optDouble(0)) {
        if (time <= b.optDouble(0)) {
          float t=Math.max(0,Math.min(1,(time-(float)a.optDouble(0))/Math.max(.000001f,(float)(b.optDouble(0)-a.optDouble(0)))));
          float[] out = new float[3]; for (int k=0;k<3;k++) {
            float p0=(float)a.optDouble(k+1), p1=(float)b.optDouble(k+1), h=(float)a.optDouble(k+5);
            // With the curved flag this is a quadratic Bezier with control point p0+h. For example
            // p0=0, p1=0, h=2 at t=0.5 gives 1.
            out[k]=a.optBoolean(4)?p0*(1-t)*(1-t)+(p0+h)*2*(1-t)*t+p1*t*t:p0*(1-t)+p1*t;
          } return out;
        }
        a=b; continue;
      }
      break;
    }
    return new float[] { (float)a.optDouble(1), (float)a.optDouble(2), (float)a.optDouble(3) };
  }

  private static float[] vector(JSONArray a) { return new float[]{a==null?0:(float)a.optDouble(0),a==null?0:(float)a.optDouble(1),a==null?0:(float)a.optDouble(2)}; }
  private float rand(float min,float max){ return min + (max-min)*random.nextFloat(); }
  /**
   * m is read column-major with translation in 12..14. w=1 moves a point and w=0 a direction. v is
   * copied to locals first, so out may be the same array as v, as update relies on.
   */
  private static void transform(float[] out,float[] m,float[] v,float w){float x=v[0],y=v[1],z=v[2]; for(int i=0;i<3;i++) out[i]=m[i]*x+m[i+4]*y+m[i+8]*z+m[i+12]*w; out[3]=w;}

  void update(JSONObject o, float now, float[] world) {
    seen = System.nanoTime();
    // posStep, not wallStep, drives all motion. The first call steps by now, capped at one 60 Hz
    // frame.
    float wallStep = last < 0 ? Math.min(now, 1f/60f) : now-last, posStep = wallStep;
    // An out-of-range step resets the emitter and falls back to one 60 Hz frame.
    if (wallStep < 0 || wallStep > .5f) { particles.clear(); residue = 0; posStep = 1f/60f; }
    last = now;
    float cycle = Math.max(.001f, (float)o.optDouble("cycle",1));
    // Emission-side curves are sampled at this phase, while per-particle curves use normalized age
    // t.
    float phase = now % cycle;
    int loops = o.optInt("loops");
    // Emission continues during the first cycle, or while looping (endlessly when loops is 0).
    boolean loopOpen = now < cycle || (o.optBoolean("loop") && (loops == 0 || now < cycle*loops));
    Iterator<Particle> it = particles.iterator(); while (it.hasNext()) {
      Particle p = it.next(); p.age += posStep; if (p.age >= p.life) { it.remove(); continue; }
      float t = p.age / p.life, air = curve(o,"air",t,0);
      // air removes that fraction of velocity once per update, whatever the step length.
      for (int i=0;i<3;i++) p.velocity[i] *= (1-air);
      p.velocity[1] -= curve(o,"gravityCurve",t,0)*.01f*posStep;
      for (int i=0;i<3;i++) p.pos[i] += p.velocity[i]*posStep;
      // The angular curve is in degrees per second. The position is turned about origin with the
      // Rodrigues formula below, around local Y for attached particles and the world matrix's
      // second column otherwise.
      float spin = (float)Math.toRadians(curve(o,"angular",phase,0)*posStep);
      if (spin != 0) {
        float[] axis = p.attached ? new float[]{0,1,0}
          : new float[]{world[4],world[5],world[6]};
        float len=(float)Math.sqrt(axis[0]*axis[0]+axis[1]*axis[1]+axis[2]*axis[2]);
        for(int k=0;k<3;k++) axis[k]/=Math.max(.00001f,len);
        float dx=p.pos[0]-p.origin[0],dy=p.pos[1]-p.origin[1],dz=p.pos[2]-p.origin[2];
        float c=(float)Math.cos(spin),s=(float)Math.sin(spin), d=axis[0]*dx+axis[1]*dy+axis[2]*dz;
        p.pos[0]=p.origin[0]+dx*c+(axis[1]*dz-axis[2]*dy)*s+axis[0]*d*(1-c);
        p.pos[1]=p.origin[1]+dy*c+(axis[2]*dx-axis[0]*dz)*s+axis[1]*d*(1-c);
        p.pos[2]=p.origin[2]+dz*c+(axis[0]*dy-axis[1]*dx)*s+axis[2]*d*(1-c);
      }
      int rt=o.optInt("rotationType");
      // rotationType 1 follows the rotation curve over life, and other types use the spin chosen
      // at spawn.
      p.rotation += posStep*(rt==1 ? curve(o,"rotation",t,0) : p.spin);
      p.lastStep = posStep;
    }
    if (!loopOpen) return;
    float emit = curve(o,"emission",phase,0)*posStep + residue;
    int spawn = (int)emit; residue = emit - spawn;
    // count caps live particles. When the cap is reached spawn is zero or negative, so nothing
    // spawns, but residue is still kept.
    spawn = Math.min(spawn, o.optInt("count",1)-particles.size());
    float life = curve(o,"lifetime",phase,1);
    if (life <= 0) return;
    for (int n=0;n<spawn;n++) {
      Particle p = new Particle(); p.life = life; p.attached = o.optBoolean("attached");
      int shape=o.optInt("shape"), dir=o.optInt("advanced"); float offset=curve(o,"emitSize",phase,0)*.01f, rad=(float)o.optDouble("radius",0);
      float[] off=new float[3];
      // Shape 1 is a disc in XZ, 3 a sphere, 2 a box and 0 a point. edge puts particles on the
      // rim, and emitSize pushes them further out.
      if (shape==1||shape==3) { off[0]=rand(-1,1); off[1]=shape==3?rand(-1,1):0; off[2]=rand(-1,1); float l=(float)Math.sqrt(off[0]*off[0]+off[1]*off[1]+off[2]*off[2]); float r=o.optBoolean("edge")?rad:rand(0,rad); r+=offset; for(int i=0;i<3;i++) off[i]*=r/Math.max(.00001f,l); }
      else if (shape==2) { float[] b=vector(o.optJSONArray("box")); for(int i=0;i<3;i++) off[i]=rand(-Math.abs(b[i])/2,Math.abs(b[i])/2)+offset; }
      float[] local = position(o, phase); for(int i=0;i<3;i++) p.pos[i]=local[i]+off[i]; p.pos[3]=1;
      float[] inertia={curve(o,"directionX",phase,0),curve(o,"directionY",phase,0),curve(o,"directionZ",phase,0),0};
      // Unattached particles are moved into world space at spawn and simulated there. Attached
      // ones stay in emitter space.
      if (!p.attached) { transform(p.pos,world,p.pos,1); transform(inertia,world,inertia,0); float[] source=new float[4]; transform(source,world,local,1); System.arraycopy(source,0,local,0,3); }
      System.arraycopy(local,0,p.origin,0,3); float l=(float)Math.sqrt(off[0]*off[0]+off[1]*off[1]+off[2]*off[2]);
      float[] spread=vector(o.optJSONArray("spread")); float speed=curve(o,"speed",phase,0);
      // advanced 1 pushes away from the source and any other nonzero value pulls toward it. A
      // point shape has no offset, so with advanced 1 it gets a random direction instead.
      for(int i=0;i<3;i++){ float outward=dir==0?0:(shape==0&&dir==1)?rand(-100,100):(p.pos[i]-local[i])/Math.max(.00001f,l)*(dir==1?100:-100); p.velocity[i]=(inertia[i]+outward+rand(-Math.abs(spread[i])/2,Math.abs(spread[i])/2)*1000)*speed*.01f; }
      // rotationType 2 spins positive, 3 negative, 4 a random sign, and anything else gives no
      // spin.
      p.halfX=curve(o,"sizeX",phase,20)*.01f; p.halfY=curve(o,"sizeY",phase,20)*.01f; p.rotation=rand((float)o.optDouble("rotationBegin",0),(float)o.optDouble("rotationEnd",0)); int type=o.optInt("rotationType"); float rs=(float)o.optDouble("rotationSpeed",0); p.spin=rs*(type==3?-1:(type==4?(random.nextBoolean()?1:-1):(type==2?1:0)));
      // texType 4 picks direction 1 or 2 per particle, and direction 2 starts from the last frame.
      int count=o.optJSONArray("textures").length(); p.texDirection=o.optInt("texType"); if(p.texDirection==4)p.texDirection=random.nextBoolean()?1:2; p.frame=o.optBoolean("texRandom")?random.nextInt(count):(p.texDirection==2?count-1:0); p.lastStep=posStep; particles.add(p);
    }
  }

  int frame(JSONObject o, Particle p, int count) {
    int step=(int)(p.age/Math.max(.001f,(float)o.optDouble("texDelay",.05)));
    // Direction 0 keeps the frame, 1 steps forward, 2 backward and 3 jumps by 31. All wrap with
    // floorMod, so texDelay 0.05, age 0.12, frame 0, count 4, backward gives step 2 and frame 2.
    return p.texDirection==0?p.frame:(p.texDirection==3?Math.floorMod(step*31+p.frame,count):Math.floorMod(p.frame+(p.texDirection==2?-step:step),count));
  }

  /**
   * pos and velocity have a fourth slot so transform can write w into them.
   */
  static final class Particle { float age,life,rotation,spin,lastStep,halfX,halfY; int frame,texDirection; boolean attached; final float[] pos=new float[4],velocity=new float[4],origin=new float[3]; }
}
