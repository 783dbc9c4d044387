package god;

import com.pricefull.lordganeshamantra.R;

public class ImageResources {


        /**
         * trackSounds and altTrackSounds are read with the same index in MusicService, so they
         * must stay the same length.
         */
        public static final int trackSounds[] = new int[]{
                R.drawable.gan_1, R.drawable.gan_10, R.drawable.gan_4, R.drawable.gan_5, R.drawable.gan_6, R.drawable.gan_11};

        public static final int altTrackSounds[] = new int[]{
                R.drawable.gan_2, R.drawable.gan_10, R.drawable.gan_4, R.drawable.gan_5, R.drawable.gan_6, R.drawable.gan_11};

        /**
         * Index 0 is 0 on purpose: MusicService.selectTrack does not seek when given 0.
         */
        public static final int backgroundSounds[] = new  int[]{0,R.drawable.bgimg_16,R.drawable.bgimg_17,R.drawable.bgimg_12,R.drawable.bgimg_14};

}
